/*
 * The app's storage: settings, subscriptions, servers, the selected server and each subscription's
 * usage, each kept as JSON (Gson) in its own MMKV instance under a guid.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.ServersCache
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.UsageInfo
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.util.UUID

object MmkvManager {
    private const val KEY_SELECTED_SERVER = "selected_server"
    private val gson = Gson()
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN") }
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING") }
    private val subStorage by lazy { MMKV.mmkvWithID("SUB") }
    private val serverStorage by lazy { MMKV.mmkvWithID("SERVER") }
    private val usageStorage by lazy { MMKV.mmkvWithID("USAGE") }

    private fun encodeJson(storage: MMKV, guid: String, value: Any): String =
        guid.ifBlank { UUID.randomUUID().toString().replace("-", "") }.also { storage.encode(it, gson.toJson(value)) }

    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)

    fun decodeSubscriptions(): List<SubscriptionCache> =
        subStorage.allKeys().orEmpty().mapNotNull { guid -> decodeSubscription(guid)?.let { SubscriptionCache(guid, it) } }

    fun decodeSubscription(guid: String): SubscriptionItem? =
        subStorage.decodeString(guid)?.let { gson.fromJson(it, SubscriptionItem::class.java) }

    /** Stores [item] under [guid], or under a new guid when it is blank; returns the guid. */
    fun encodeSubscription(guid: String, item: SubscriptionItem): String = encodeJson(subStorage, guid, item)

    /** Removes the subscription with its servers and usage. */
    fun removeSubscription(guid: String) {
        subStorage.removeValueForKey(guid)
        usageStorage.removeValueForKey(guid)
        removeServersOfSubscription(guid)
    }

    fun decodeServers(): List<ServersCache> = serverStorage.allKeys().orEmpty().mapNotNull { guid ->
        serverStorage.decodeString(guid)?.let { ServersCache(guid, gson.fromJson(it, ProfileItem::class.java)) }
    }

    /** Stores [profile] under [guid], or under a new guid when it is blank; returns the guid. */
    fun encodeServerConfig(guid: String, profile: ProfileItem): String = encodeJson(serverStorage, guid, profile)

    fun removeServer(guid: String) {
        serverStorage.removeValueForKey(guid)
    }

    /** The servers of one subscription; a blank id gives those of none. */
    fun decodeServersOf(subscriptionId: String): List<ServersCache> =
        decodeServers().filter { it.profile.subscriptionId == subscriptionId }

    fun removeServersOfSubscription(subscriptionId: String) {
        decodeServersOf(subscriptionId).forEach { removeServer(it.guid) }
    }

    fun removeAllServers() {
        serverStorage.allKeys().orEmpty().forEach { removeServer(it) }
    }

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    fun decodeSubscriptionUsage(guid: String): UsageInfo? =
        usageStorage.decodeString(guid)?.let { gson.fromJson(it, UsageInfo::class.java) }

    /** Keeps the subscription's usage; null removes it. */
    fun encodeSubscriptionUsage(guid: String, usage: UsageInfo?) {
        if (usage == null) usageStorage.removeValueForKey(guid) else usageStorage.encode(guid, gson.toJson(usage))
    }
}
