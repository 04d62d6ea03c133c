package io.github.jallazo.universaltimers.ui.theme

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Catppuccin Mocha or Latte; screens add rows to its scrolling column. */
@Composable
fun CatppuccinTheme(darkTheme: Boolean, content: @Composable () -> Unit) = MaterialTheme(
    if (darkTheme) darkColorScheme(Color(0xFFCBA6F7), surface = Color(0xFF1E1E2E))
    else lightColorScheme(Color(0xFF8839EF), surface = Color(0xFFEFF1F5))
) { Surface { Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) { content() } } }
