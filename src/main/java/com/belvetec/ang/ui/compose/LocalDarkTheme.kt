package com.belvetec.ang.ui.compose

import androidx.compose.runtime.staticCompositionLocalOf

/** Whether the screen draws dark; MainActivity provides the system's dark mode. */
val LocalDarkTheme = staticCompositionLocalOf { false }
