/*
 * Draws one bottom navigation label centred in a full-height box; its colour and weight depend on
 * whether it is selected, and it is tappable only when a handler is given.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** A bottom navigation entry: the current one stands out in [ink]; one without [onClick] takes no tap. */
@Composable
fun NavItem(
    label: String,
    selected: Boolean,
    ink: Color,
    sub: Color,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // Without onClick no clickable modifier is added, so the entry gets no ripple and no click
    // semantics.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // A selected entry uses ink in bold and any other uses sub at normal weight, both at 12
        // sp.
        Text(
            text = label,
            color = if (selected) ink else sub,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
