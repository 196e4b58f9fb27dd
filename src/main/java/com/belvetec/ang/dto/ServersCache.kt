package com.belvetec.ang.dto

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem

/** A stored server under its guid. */
data class ServersCache(val guid: String, val profile: ProfileItem)

/** A stored subscription under its guid. */
data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)
