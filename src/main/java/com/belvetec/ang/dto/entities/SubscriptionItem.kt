package com.belvetec.ang.dto.entities

/** A stored subscription: its name, the URL its share links come from, and its switches. */
data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var autoUpdate: Boolean = false,
)
