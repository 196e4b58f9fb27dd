package com.belvetec.ang.dto

/** [configCount] servers imported; [successCount] and [failureCount] count subscriptions. */
data class SubscriptionUpdateResult(val configCount: Int = 0, val successCount: Int = 0, val failureCount: Int = 0)
