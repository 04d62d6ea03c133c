/*
 * Serializable step and block types that describe a timer sequence; a block repeats its ordered
 * steps for a given number of rounds.
 */
package io.github.jallazo.universaltimers.data

import kotlinx.serialization.Serializable

@Serializable
data class TimerStep(
    val label: String = "",
    val type: StepType,
    val baseDurationMs: Long,
    val deltaMs: Long = 0L,
    val minMs: Long = 0L
)

/** Steps run in order, [rounds] times. */
@Serializable
data class TimerBlock(val steps: List<TimerStep>, val rounds: Int = 1)

enum class StepType { WORK, REST }
