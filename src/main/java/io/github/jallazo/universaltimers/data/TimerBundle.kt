package io.github.jallazo.universaltimers.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class TimerBundle(
    @PrimaryKey
    val id: String,
    val name: String,

    val blocks: List<TimerBlock>,
    val countdownEnabled: Boolean = false
)
