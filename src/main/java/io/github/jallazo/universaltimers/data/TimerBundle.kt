package io.github.jallazo.universaltimers.data

import androidx.room.*

@Entity
data class TimerBundle(
    @PrimaryKey
    val id: String,
    val name: String,

    val blocks: List<TimerBlock>,
    val countdownEnabled: Boolean = false
)
