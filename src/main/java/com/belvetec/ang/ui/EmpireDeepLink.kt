/*
 * Turns custom-scheme deep links into config or subscription install requests, checks subscription
 * URLs against HTTPS and a host allowlist, and builds the stored subscription item. A separate
 * maintenance path reads all stored subscriptions through MmkvManager, deletes the duplicates that
 * EmpireSubDedup picks out and rewrites the survivor's URL. The last two helpers decide whether a
 * profile may be selected after an import.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.EmpireSubDedup
import com.belvetec.ang.handler.MmkvManager
import java.net.URI
import java.net.URLDecoder

object EmpireDeepLink {
    /**
     * A host passes if it equals an entry or ends with "." plus that entry, so
     * "a.subs-provider.example" passes but "xsubs-provider.example" fails.
     */
    private val ALLOWED_SUBSCRIPTION_HOSTS = listOf("subs-provider.example")

    sealed interface Request {
        data class Config(val url: String) : Request
        data class Subscription(val url: String) : Request
    }

    fun parse(rawLink: String): Request? {
        return try {
            val uri = URI(rawLink)
            val isCustomScheme =
                uri.scheme.equals("empire", ignoreCase = true) ||
                    uri.scheme.equals("v2rayng", ignoreCase = true)
            if (!isCustomScheme) return null
            // Only the first "url" parameter counts; an empty value rejects the link
            val url = uri.rawQuery.orEmpty().split("&")
                .firstOrNull { part -> part.substringBefore("=") == "url" }
                ?.substringAfter("=", "")
                ?.takeIf { it.isNotEmpty() }
                ?.let { URLDecoder.decode(it, Charsets.UTF_8.name()) }
                ?: return null
            when (uri.host?.lowercase()) {
                "install-config" -> Request.Config(url)
                "install-sub" -> Request.Subscription(url)
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    fun isSecureSubscriptionUrl(url: String): Boolean {
        return try {
            val uri = URI(url)
            if (!uri.scheme.equals("https", ignoreCase = true)) return false
            val host = uri.host?.lowercase() ?: return false
            ALLOWED_SUBSCRIPTION_HOSTS.any { host == it || host.endsWith(".$it") }
        } catch (_: Exception) {
            false
        }
    }

    fun subscription(url: String, existing: SubscriptionItem? = null): SubscriptionItem {
        // Fields of an existing item carry over; only remarks, url, enabled and autoUpdate are
        // overwritten.
        return (existing?.copy() ?: SubscriptionItem()).apply {
            remarks = EmpireSubDedup.EMPIRE_REMARKS
            this.url = url
            enabled = true
            autoUpdate = true
        }
    }

    /**
     * Удаляет дубликаты подписок по плану EmpireSubDedup и переводит http:// URL оставшейся подписки
     * в нормализованный вид. Возвращает true, если что-то удалили.
     */
    fun collapseDuplicateSubscriptions(): Boolean {
        val all = MmkvManager.decodeSubscriptions().map {
            EmpireSubDedup.SubInfo(it.guid, it.subscription.url, it.subscription.remarks)
        }
        val (keeper, toDelete) = EmpireSubDedup.collapsePlan(all)
        val guidsToRemove = toDelete.map { it.guid }
        for (guid in guidsToRemove) MmkvManager.removeSubscription(guid)
        if (keeper != null) {
            val sub = MmkvManager.decodeSubscription(keeper.guid)
            if (sub != null && sub.url.isNotBlank() && sub.url.startsWith("http://")) {
                MmkvManager.encodeSubscription(keeper.guid, sub.copy(url = EmpireSubDedup.normalizeSubUrl(sub.url)))
            }
        }
        // If nothing was deleted, this returns false even when the keeper's URL was rewritten.
        return guidsToRemove.isNotEmpty()
    }

    /**
     * Both an import count above zero and at least one profile ID are required.
     */
    fun canSelectConfig(importedCount: Int, profileIds: List<String>): Boolean =
        importedCount > 0 && profileIds.isNotEmpty()

    /** Нельзя select при пустом обновлении или failureCount>0. */
    fun canSelectSubscription(result: SubscriptionUpdateResult, profileIds: List<String>): Boolean =
        result.configCount > 0 && result.successCount > 0 && result.failureCount == 0 &&
            profileIds.isNotEmpty()
}
