/*
 * Hosts the app's single activity: it asks for notification permission, builds a bundle repository
 * from the app database, and renders a Compose UI that switches among three screens held in
 * remembered state. The dark mode, sound and keep-screen-on settings are read from private shared
 * preferences into Compose state, and each toggle writes both the state and the preference so the
 * choice survives restarts. The home screen lists bundles observed from the repository, the timer
 * screen drives a TimerViewModel, and the edit screen saves through the repository on a coroutine
 * scope tied to the composition.
 */
package io.github.jallazo.universaltimers

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import io.github.jallazo.universaltimers.data.AppDatabase
import io.github.jallazo.universaltimers.data.BundleRepository
import io.github.jallazo.universaltimers.data.TimerBundle
import io.github.jallazo.universaltimers.timer.TimerViewModel
import io.github.jallazo.universaltimers.ui.EditBundleScreen
import io.github.jallazo.universaltimers.ui.HomeScreen
import io.github.jallazo.universaltimers.ui.TimerScreen
import io.github.jallazo.universaltimers.ui.theme.CatppuccinTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * result API requires; the grant or denial is not acted on here.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the system prompt is requested as the first screen appears.
        requestNotificationPermissionIfNeeded()

        val repository = BundleRepository(AppDatabase.getInstance(this).bundleDao())
        val sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE)
        setContent {
            val isSystemDark = isSystemInDarkTheme()
            // Dark mode is stored as a string so that a missing key, or any value other than
            // "true" or "false", yields null, meaning "follow the system".
            val darkModeOverride = remember {
                mutableStateOf(
                    when (sharedPreferences.getString("dark_mode", null)) {
                        "true" -> true
                        "false" -> false
                        else -> null
                    }
                )
            }
            // Example: with no saved key, the override is null and isDarkMode equals
            // isSystemInDarkTheme(); after a saved "false", the app stays light even when the
            // system is dark.
            val isDarkMode = darkModeOverride.value ?: isSystemDark

            val soundEnabledState = remember {
                mutableStateOf(sharedPreferences.getBoolean("sound_enabled", true))
            }
            val keepScreenOnState = remember {
                mutableStateOf(sharedPreferences.getBoolean("keep_screen_on", false))
            }
            CatppuccinTheme(darkTheme = isDarkMode) {
                val viewModel: TimerViewModel = viewModel()
                val timerState by viewModel.state.collectAsState()
                val scope = rememberCoroutineScope()

                // Runs on every recomposition, so a sound toggle reaches the sound manager on the
                // next recomposition after the state changes.
                viewModel.soundManager.setEnabled(soundEnabledState.value)

                // Starts as an empty list, so the home screen shows no bundles until the
                // repository flow first emits.
                val bundles = repository.observeAll().collectAsState(initial = emptyList())
                val selectedBundle = remember { mutableStateOf<TimerBundle?>(null) }
                val currentScreen = remember { mutableStateOf(Screen.HOME) }

                when (currentScreen.value) {
                    // The theme toggle flips the effective value, not the stored one: in system
                    // dark mode the first tap stores "false", and from then on the system theme is
                    // no longer followed.
                    Screen.HOME -> HomeScreen(
                        bundles = bundles.value,
                        isDarkMode = isDarkMode,
                        onToggleTheme = {
                            val newIsDark = !isDarkMode
                            darkModeOverride.value = newIsDark
                            sharedPreferences.edit()
                                .putString("dark_mode", newIsDark.toString())
                                .apply()
                        },
                        onBundleTap = { bundle ->
                            selectedBundle.value = bundle
                            currentScreen.value = Screen.TIMER
                        },
                        onBundleDelete = { bundle -> scope.launch { repository.delete(bundle) } },
                        onAddClick = {
                            selectedBundle.value = null
                            currentScreen.value = Screen.EDIT
                        }
                    )
                    Screen.TIMER -> {
                        // Returns from the theme lambda when no bundle is selected, so nothing is
                        // drawn for that frame.
                        val bundle = selectedBundle.value ?: return@CatppuccinTheme
                        // onBack calls stop on the view model before switching to home, and
                        // onStart hands this same bundle to the view model.
                        TimerScreen(
                            bundle = bundle,
                            timerState = timerState,
                            soundEnabled = soundEnabledState.value,
                            keepScreenOn = keepScreenOnState.value,
                            onToggleSound = {
                                val newSetting = !soundEnabledState.value
                                soundEnabledState.value = newSetting
                                sharedPreferences.edit().putBoolean("sound_enabled", newSetting).apply()
                            },
                            onToggleKeepScreenOn = {
                                val newSetting = !keepScreenOnState.value
                                keepScreenOnState.value = newSetting
                                sharedPreferences.edit().putBoolean("keep_screen_on", newSetting).apply()
                            },
                            onStart = { viewModel.startBundle(bundle) },
                            onPause = { viewModel.togglePause() },
                            onStop = { viewModel.stop() },
                            onBack = {
                                viewModel.stop()
                                currentScreen.value = Screen.HOME
                            }
                        )
                    }
                    // existingBundle is null when entered through the add button. onSave launches
                    // the save without waiting for it and goes home at once; the list updates when
                    // the observed flow emits.
                    Screen.EDIT -> EditBundleScreen(
                        existingBundle = selectedBundle.value,
                        onSave = { bundleToSave ->
                            scope.launch { repository.save(bundleToSave) }
                            currentScreen.value = Screen.HOME
                        },
                        onBack = { currentScreen.value = Screen.HOME }
                    )
                }
            }
        }
    }

    /**
     * The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU). Older versions
     * skip the request, and it is launched only while the permission is not yet granted.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}

/**
 * Selects which composable the activity renders.
 */
enum class Screen { HOME, TIMER, EDIT }
