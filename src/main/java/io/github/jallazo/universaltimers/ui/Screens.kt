/*
 * Compose screens for listing bundles, running one and editing one, laid out as rows that report
 * each action through callbacks. HomeScreen and TimerScreen hold no state of their own, and
 * TimerScreen renders the TimerState it is given. EditBundleScreen edits a local copy rebuilt with
 * copy on every change. It enables Save only when the bundle has a name and at least one step.
 */
package io.github.jallazo.universaltimers.ui

import android.app.Activity
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import io.github.jallazo.universaltimers.data.*
import io.github.jallazo.universaltimers.timer.TimerState
import java.util.UUID

@Composable
fun HomeScreen(
    bundles: List<TimerBundle>, isDarkMode: Boolean, onToggleTheme: () -> Unit, onBundleTap: (TimerBundle) -> Unit,
    onBundleDelete: (TimerBundle) -> Unit, onAddClick: () -> Unit
) {
    Row { Text("Universal Timers"); TextButton(onToggleTheme) { Text(if (isDarkMode) "Light" else "Dark") } }
    for (bundle in bundles) Row(Modifier.clickable { onBundleTap(bundle) }) {
        Text("${bundle.name}\n${bundle.blocks.size} blocks, ${bundle.blocks.sumOf { it.steps.size }} steps", Modifier.weight(1f))
        TextButton({ onBundleDelete(bundle) }) { Text("Delete") }
    }
    Button(onAddClick) { Text("Add") }
}

@Composable
fun TimerScreen(
    bundle: TimerBundle, timerState: TimerState, soundEnabled: Boolean, keepScreenOn: Boolean, onToggleSound: () -> Unit,
    onToggleKeepScreenOn: () -> Unit, onStart: () -> Unit, onPause: () -> Unit, onStop: () -> Unit, onBack: () -> Unit
) {
    val window = (LocalContext.current as Activity).window
    // The effect is keyed on the flag, so toggling reruns it. The dispose clears the flag both on
    // a toggle and when the screen leaves.
    DisposableEffect(keepScreenOn) {
        if (keepScreenOn) window.addFlags(FLAG_KEEP_SCREEN_ON)
        onDispose { window.clearFlags(FLAG_KEEP_SCREEN_ON) }
    }
    val (step, block, round, remainingMs, paused) = timerState
    // Rounds up to whole seconds: 2001 ms shows 3, and 1000 ms shows 1.
    val seconds = (remainingMs + 999) / 1000
    TextButton(onBack) { Text("Back") }
    Text(bundle.name)
    // Zero remaining is the default state the view model returns to when a run ends or stops.
    if (remainingMs == 0L) Button(onStart) { Text("Start") } else {
        Text(if (step == null) "Starting in $seconds"
            else "${step.label} ${step.type} %d:%02d, block $block of %d, round $round of %d"
                .format(seconds / 60, seconds % 60, bundle.blocks.size, bundle.blocks[block - 1].rounds))
        Button(onPause) { Text(if (paused) "Resume" else "Pause") }
        Button(onStop) { Text("Stop") }
    }
    Toggle("Sound", soundEnabled, onToggleSound)
    Toggle("Keep screen on", keepScreenOn, onToggleKeepScreenOn)
}

@Composable
private fun Toggle(label: String, checked: Boolean, onToggle: () -> Unit) =
    Row(Modifier.clickable(onClick = onToggle)) { Text(label); Switch(checked, null) }

@Composable
fun EditBundleScreen(existingBundle: TimerBundle?, onSave: (TimerBundle) -> Unit, onBack: () -> Unit) {
    // A new bundle starts from a random UUID string, an empty string and an empty list. remember
    // keeps the edits across recompositions.
    var bundle by remember { mutableStateOf(existingBundle ?: TimerBundle("${UUID.randomUUID()}", "", listOf())) }
    val blocks = bundle.blocks
    TextButton(onBack) { Text("Back") }
    TextField(bundle.name, { bundle = bundle.copy(name = it) }, label = { Text("Name") })
    Toggle("Countdown", bundle.countdownEnabled) { bundle = bundle.copy(countdownEnabled = !bundle.countdownEnabled) }
    blocks.forEachIndexed { index, block ->
        fun set(changed: TimerBlock) { bundle = bundle.copy(blocks = blocks.toMutableList().also { it[index] = changed }) }
        // Unit 1 stores the typed rounds as is, with no millisecond scaling.
        NumberField("Block ${index + 1} rounds", block.rounds, 1) { set(block.copy(rounds = it.toInt())) }
        block.steps.forEachIndexed { at, step ->
            fun put(changed: TimerStep) = set(block.copy(steps = block.steps.toMutableList().also { it[at] = changed }))
            TextField(step.label, { put(step.copy(label = it)) }, label = { Text("Label") })
            // 1 - ordinal swaps entries 0 and 1.
            TextButton({ put(step.copy(type = StepType.entries[1 - step.type.ordinal])) }) { Text("${step.type}") }
            NumberField("Seconds", step.baseDurationMs) { put(step.copy(baseDurationMs = it)) }
            NumberField("Change", step.deltaMs) { put(step.copy(deltaMs = it)) }
            NumberField("Minimum", step.minMs) { put(step.copy(minMs = it)) }
        }
        TextButton({ set(block.copy(steps = block.steps + TimerStep("", StepType.WORK, 0))) }) { Text("Add step") }
    }
    TextButton({ bundle = bundle.copy(blocks = blocks + TimerBlock(listOf())) }) { Text("Add block") }
    Button({ onSave(bundle) }, enabled = bundle.name.isNotBlank() && blocks.any { it.steps.any() }) { Text("Save") }
}

// Keeps its own text, so "-" can be typed before a number.
@Composable
private fun NumberField(label: String, value: Number, unit: Long = 1000, onChange: (Long) -> Unit) {
    // The text resets whenever the stored value changes and shows that value in units. For
    // example, 30000 ms with unit 1000 shows 30.
    var text by remember(value) { mutableStateOf("${value.toLong() / unit}") }
    // Input that is not a whole number, such as a lone "-" or empty text, changes only the text.
    TextField(text, { text = it; it.toLongOrNull()?.let { number -> onChange(number * unit) } }, label = { Text(label) })
}
