/*
 * Runs a bundle as timed periods and publishes each moment as TimerState for the screen.
 * startBundle launches one job that plays an optional countdown, then every step of each round of
 * each block, and finally resets the state and beeps. count drives each period. Pausing is a flag
 * in the shared state that count waits on.
 */
package io.github.jallazo.universaltimers.timer

import android.media.*
import android.os.SystemClock.elapsedRealtime
import androidx.lifecycle.*
import io.github.jallazo.universaltimers.data.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

/** Counting while [remainingMs] > 0; a null [step] is the countdown. */
data class TimerState(
    val step: TimerStep? = null, val block: Int = 0, val round: Int = 0, val remainingMs: Long = 0, val paused: Boolean = false
)

class SoundManager {
    private var enabled = true
    private val tones by lazy { ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME) }

    fun setEnabled(enabled: Boolean) { this.enabled = enabled }

    fun beep() { if (enabled) tones.startTone(ToneGenerator.TONE_PROP_BEEP, 150) }
}

class TimerViewModel : ViewModel() {
    private val _state = MutableStateFlow(TimerState())
    val state = _state.asStateFlow()
    val soundManager = SoundManager()
    private var run: Job? = null

    fun startBundle(bundle: TimerBundle) {
        stop()
        run = viewModelScope.launch {
            // Each countdown second counts 1000 ms, offset by second * 1000, so remaining falls
            // from 3000 to 1.
            if (bundle.countdownEnabled) for (second in 2 downTo 0) count(1000) { TimerState(remainingMs = second * 1000 + it) }
            bundle.blocks.forEachIndexed { index, block ->
                for (round in 1..block.rounds) for (step in block.steps)
                    // The duration shifts by deltaMs each round after the first, floored at minMs.
                    // For example, 30000 base, -20000 delta and 15000 minimum give 30000, then
                    // max(15000, 10000) = 15000.
                    count(maxOf(step.minMs, step.baseDurationMs + (round - 1) * step.deltaMs)) { TimerState(step, index + 1, round, it) }
            }
            _state.value = TimerState()
            soundManager.beep()
        }
    }

    fun togglePause() { if (run?.isActive == true) _state.update { it.copy(paused = !it.paused) } }

    fun stop() { run?.cancel(); _state.value = TimerState() }

    // Reads the clock, as other work on the main thread can delay a wait.
    private suspend fun count(durationMs: Long, show: (Long) -> TimerState) {
        soundManager.beep()
        var end = elapsedRealtime() + durationMs
        while (true) {
            val left = end - elapsedRealtime()
            if (left <= 0) return
            _state.value = show(left).copy(paused = _state.value.paused)
            if (_state.value.paused) {
                _state.first { !it.paused }
                // Rebuilds the end from the time left, so paused time is not counted.
                end = elapsedRealtime() + left
            } else withTimeoutOrNull((left - 1) % 1000 + 1) { _state.first { it.paused } } // to the next second
        }
    }
}
