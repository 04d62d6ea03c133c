package io.github.jallazo.universaltimers.data

data class TimerBundle(
    val id: String,
    val name: String,

    val blocks: List<TimerBlock>,
    val countdownEnabled: Boolean = false
)
