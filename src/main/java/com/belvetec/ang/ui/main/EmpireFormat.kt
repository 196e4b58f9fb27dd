/*
 * Turns raw server remarks and byte counts into display strings for the panel. Both functions are
 * stateless and share only the precompiled regexes.
 */
package com.belvetec.ang.ui.main

import java.util.Locale

/**
 * Display formatting for the panel.
 */
object EmpireFormat {
    /**
     * Remarks may look like `"<flag> name [ch] (tg)"` / `"<flag> name (id)"`. Strip the trailing
     * `[chN]`, the `(id)`/`(tag)`, and leading flag/marzban glyphs so the UI shows a clean name, and
     * fall back to "Empire" when nothing is left.
     */
    // \s and \b here are ASCII-only; the leading glyph class uses Unicode categories.
    private val bracketSuffix = Regex("""\s*\[[^\]]*]\s*$""")
    /**
     * At least four digits are required, so short numbers like "(12)" stay in the name; the tg/id
     * prefix is optional and case-insensitive.
     */
    private val tgId = Regex("""\s*\(\s*(?:tg|id)?\s*\d{4,}\s*\)""", RegexOption.IGNORE_CASE)
    private val leadingNoise = Regex(
        """^[\p{So}\p{Cn}\p{Mn}\s]*(?:(?:marz|marzban)\b[\s\-—·:|]*)?""",
        RegexOption.IGNORE_CASE,
    )

    /** Clean a remark: strip the trailing "[chN]", "(tg…)"/"(id…)" and leading flag/marzban glyphs; fall back to "Empire". */
    fun serverName(remarks: String?): String {
        var name = remarks ?: ""
        name = name.replace(bracketSuffix, "")
        name = name.replace(tgId, "") // (tg123456) / (id123456) / (123456)
        name = name.replace(leadingNoise, "")
        name = name.trim()
        return name.ifEmpty { "Empire" }
    }

    /** Bytes → "1.4 GB" style. */
    fun formatBytes(bytes: Long): String {
        if (bytes <= 0L) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var v = bytes.toDouble()
        var i = 0
        // For example, 1536 divides once to 1.5 with i=1, giving "1.5 KB"; values under 1024 stay
        // in bytes as a whole number; TB is the last unit, so larger values simply grow past 1024.
        while (v >= 1024 && i < units.size - 1) { v /= 1024.0; i++ }
        return if (i == 0) "${v.toInt()} ${units[i]}" else String.format(Locale.US, "%.1f ${units[i]}", v)
    }

}
