package com.cms.nettik

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light or dark follows the system setting unless useDarkTheme is passed.
 */
@Composable
fun NettikTheme(
    useDarkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colors = if (useDarkTheme) darkColorScheme() else lightColorScheme()
    MaterialTheme(colorScheme = colors, content = content)
}

// Accent colours shared by the cards and status texts: running, up, down and idle states.
val CyanAccent = Color(0xFF06B6D4)
val Gray = Color(0xFF94A3B8)
val Green = Color(0xFF10B981)
val Red = Color(0xFFEF4444)
