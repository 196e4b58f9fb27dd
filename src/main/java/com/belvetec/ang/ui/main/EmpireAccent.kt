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

/** The accent named by `pref_empire_accent`; an unknown key falls back to "mint". */
fun accentFor(key: String): EmpireAccent = when (key) {
    "violet" -> accentOf(0xFF8B5CF6)
    "amber" -> accentOf(0xFFF5A524)
    "rose" -> accentOf(0xFFF43F5E)
    else -> accentOf(0xFF2EC49A)
}

private fun accentOf(argb: Long): EmpireAccent {
    val c = Color(argb)
    return EmpireAccent(c, c, c.copy(alpha = 0.45f), c.copy(alpha = 0.2f), c.copy(alpha = 0.12f), c.copy(alpha = 0.06f))
}
