/*
 * Fetches subscriptions from their providers and stores what they serve: the body's share links
 * (one a line, plain or base64 as a whole) replace the subscription's servers, and the
 * subscription-userinfo header becomes its usage. Blocking: call it off the main thread.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.UsageInfo
import com.belvetec.ang.dto.entities.ProfileItem
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Base64

object SubscriptionUpdater {
    /** Updates every enabled subscription. */
    fun updateAll(): SubscriptionUpdateResult =
        update(MmkvManager.decodeSubscriptions().filter { it.subscription.enabled })

    /** A subscription that fails (network, HTTP status, no link) keeps its servers. */
    fun update(subscriptions: List<SubscriptionCache>): SubscriptionUpdateResult {
        var configCount = 0
        var successCount = 0
        for ((guid, subscription) in subscriptions) {
            val (body, userInfo) = try {
                fetch(subscription.url)
            } catch (_: Exception) {
                continue
            }
            val profiles = decodeBody(body).lines().mapNotNull { parseShareLink(it, guid) }
            if (profiles.isEmpty()) continue
            MmkvManager.removeServersOfSubscription(guid)
            profiles.forEach { MmkvManager.encodeServerConfig("", it) }
            MmkvManager.encodeSubscriptionUsage(guid, parseUserInfo(userInfo))
            configCount += profiles.size
            successCount++
        }
        return SubscriptionUpdateResult(configCount, successCount, subscriptions.size - successCount)
    }

    private fun fetch(url: String): Pair<String, String?> {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        try {
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader().readText() to conn.getHeaderField("subscription-userinfo")
        } finally {
            conn.disconnect()
        }
    }

    /** A body without "://" is taken as base64 (standard or URL-safe, padding optional). */
    fun decodeBody(body: String): String {
        if (body.contains("://")) return body
        val text = body.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/')
        return try {
            String(Base64.getDecoder().decode(text.padEnd((text.length + 3) / 4 * 4, '=')))
        } catch (_: IllegalArgumentException) {
            body
        }
    }

    /** `scheme://id@host:port?query#name` to a server; null for anything else. */
    fun parseShareLink(link: String, subscriptionId: String = ""): ProfileItem? {
        val uri = try {
            URI(link.trim().substringBefore('#'))
        } catch (_: Exception) {
            return null
        }
        val scheme = uri.scheme?.lowercase() ?: return null
        val id = uri.userInfo?.takeIf { it.isNotBlank() } ?: return null
        val host = uri.host ?: return null
        if (uri.port <= 0) return null
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to decode(it.substringAfter('=')) }
        return ProfileItem(
            configType = scheme,
            remarks = decode(link.trim().substringAfter('#', "")),
            server = host.removeSurrounding("[", "]"),
            serverPort = uri.port.toString(),
            password = id,
            flow = query["flow"],
            network = query["type"],
            sni = query["sni"],
            subscriptionId = subscriptionId,
        )
    }

    private fun decode(s: String): String =
        runCatching { URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8.name()) }.getOrDefault(s)

    /** `upload=…; download=…; total=…; expire=…` to usage; a missing value counts as 0. */
    fun parseUserInfo(header: String?): UsageInfo? {
        if (header.isNullOrBlank()) return null
        val values = header.split(';').associate {
            it.substringBefore('=').trim().lowercase() to (it.substringAfter('=', "").trim().toLongOrNull() ?: 0L)
        }
        return UsageInfo(values["upload"] ?: 0L, values["download"] ?: 0L, values["total"] ?: 0L, values["expire"] ?: 0L)
    }
}
