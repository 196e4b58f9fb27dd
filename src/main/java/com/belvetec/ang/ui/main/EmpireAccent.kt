package com.belvetec.ang.ui.main

import androidx.compose.ui.graphics.Color

/** Stroke/text/glow colours for one accent. */
data class EmpireAccent(
    val line: Color,
    val text: Color,
    val glowStrong: Color,
    val glow: Color,
    val tint: Color,
    val inset: Color,
)
