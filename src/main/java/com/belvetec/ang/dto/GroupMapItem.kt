package com.belvetec.ang.dto

/** A group of servers on the servers screen: a subscription, or the default group. */
data class GroupMapItem(val id: String, val remarks: String, val usageInfo: UsageInfo? = null)

/** A subscription's traffic in bytes and its expiry in epoch seconds (0: none), from its provider. */
data class UsageInfo(val upload: Long, val download: Long, val total: Long, val expire: Long)
