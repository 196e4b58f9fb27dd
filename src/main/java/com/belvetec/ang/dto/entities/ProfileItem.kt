package com.belvetec.ang.dto.entities

/** One server, as read from a share link; [subscriptionId] is blank for servers of no subscription. */
data class ProfileItem(
    val configType: String,
    val remarks: String,
    val server: String?,
    val serverPort: String?,
    val password: String?,
    val flow: String?,
    val network: String?,
    val sni: String?,
    val subscriptionId: String = "",
)
