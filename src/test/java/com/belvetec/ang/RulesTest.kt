/*
 * Checks the rules of EmpireSubDedup, EmpireFormat, EmpireDeepLink and SubscriptionUpdater
 * directly by pinning given inputs to expected outputs. One test also writes to MMKV storage and
 * removes what it stored.
 */
package com.belvetec.ang

import com.belvetec.ang.dto.UsageInfo
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.EmpireSubDedup
import com.belvetec.ang.handler.EmpireSubDedup.SubInfo
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.ui.EmpireDeepLink
import com.belvetec.ang.ui.EmpireDeepLink.Request
import com.belvetec.ang.ui.main.EmpireFormat
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules behind the servers screen, the update and the deep links. */
class RulesTest {
    @Test
    fun collapsePlanKeeperAndGuidRule() {
        // Entries default to EMPIRE_REMARKS, the only remarks collapsePlan considers; the entry
        // named "other" below is ignored.
        fun sub(guid: String, url: String, remarks: String = EmpireSubDedup.EMPIRE_REMARKS) = SubInfo(guid, url, remarks)
        val http = sub("1", "http://x")
        val blank = sub("2", "")
        val https = sub("3", "https://x")
        val laterHttps = sub("4", "https://y")
        val other = sub("5", "https://z", "empire proxy")
        // The plan is a pair of keeper and removals: the first https entry wins even after an http
        // one, and every other same-remarks entry is removed, a later https entry included.
        assertEquals(https to listOf(http, blank, laterHttps), EmpireSubDedup.collapsePlan(listOf(http, blank, https, laterHttps, other)))
        // With no https entry, a non-blank URL beats a blank one that comes before it.
        assertEquals(http to listOf(blank), EmpireSubDedup.collapsePlan(listOf(blank, http)))
        // When no entry matches, there is no keeper and nothing is removed.
        assertEquals(null to emptyList<SubInfo>(), EmpireSubDedup.collapsePlan(listOf(other)))
        assertEquals(http to emptyList<SubInfo>(), EmpireSubDedup.collapsePlan(listOf(http)))
        // An entry that shares the keeper's guid is never listed, since removing that guid would
        // delete the keeper's own record.
        assertEquals(listOf(http), EmpireSubDedup.collapsePlan(listOf(http, https, sub("3", "http://old"))).second)
    }

    @Test
    fun subUrlRules() {
        // The URL is trimmed, http becomes https and trailing slashes are dropped; other schemes
        // keep their scheme.
        assertEquals("https://a.example/s", EmpireSubDedup.normalizeSubUrl("  http://a.example/s// "))
        assertEquals("ftp://a", EmpireSubDedup.normalizeSubUrl("ftp://a/"))
        assertTrue(EmpireSubDedup.sameSubUrl("http://a.example/s/", "https://a.example/s"))
        // Blank URLs never count as the same, even when both are blank.
        assertFalse(EmpireSubDedup.sameSubUrl("", ""))
        assertFalse(EmpireSubDedup.sameSubUrl(" ", "https://a"))
    }

    @Test
    fun contentFingerprintNullHandling() {
        // Fields are trimmed and joined by '|', and host and sni are lowercased; a null sixth
        // field becomes "tcp".
        assertEquals(
            "vless|a.example|443|id|xtls|tcp|sni.example",
            EmpireSubDedup.contentFingerprint("vless", " A.example ", "443", "id", "xtls", null, "SNI.example"),
        )
        // Other null fields are left out entirely, so a lone network value gives just "ws".
        assertEquals("ws", EmpireSubDedup.contentFingerprint(null, null, null, null, null, " ws ", null))
    }

    @Test
    fun serverNameStripsNoiseAndFallsBack() {
        // Flags, bracket tags, a "name - " prefix and (ID …) or (tg…) notes are stripped, while an
        // ordinary parenthesis such as (12) stays.
        assertEquals("Amsterdam", EmpireFormat.serverName("🇳🇱 Amsterdam [ch3]"))
        assertEquals("Node", EmpireFormat.serverName("marzban - Node (ID 12345)"))
        assertEquals("Room (12)", EmpireFormat.serverName("Room (12)"))
        assertEquals("Empire", EmpireFormat.serverName(null))
        // A null label, or one that strips down to nothing, falls back to "Empire".
        assertEquals("Empire", EmpireFormat.serverName("🇳🇱 (tg1234567) [ch1]"))
    }

    @Test
    fun formatBytesUnits() {
        // Negative sizes show as 0 B and values below 1024 as whole bytes; 1536 is 1.5 × 1024,
        // shown with one decimal.
        assertEquals("0 B", EmpireFormat.formatBytes(-5))
        assertEquals("1023 B", EmpireFormat.formatBytes(1023))
        assertEquals("1.5 KB", EmpireFormat.formatBytes(1536))
        // 2 shl 50 is 2 × 2^50 = 2048 × 2^40; TB is the largest unit, so the value is not divided
        // further.
        assertEquals("2048.0 TB", EmpireFormat.formatBytes(2L shl 50))
    }

    @Test
    fun deepLinkParseRules() {
        // Scheme and host match in any case, the url value is percent-decoded and only the first
        // url parameter counts; v2rayng links and extra parameters are accepted too.
        assertEquals(Request.Subscription("https://a/b?x=1&y=2"), EmpireDeepLink.parse("EMPIRE://install-sub?url=https%3A%2F%2Fa%2Fb%3Fx%3D1%26y%3D2&url=other"))
        assertEquals(Request.Config("vless://x"), EmpireDeepLink.parse("v2rayng://INSTALL-CONFIG?x=1&url=vless%3A%2F%2Fx"))
        // An empty or missing url, an unknown action or a foreign scheme each gives null.
        for (link in listOf("empire://install-sub?url=", "empire://install-sub?src=x", "empire://other?url=x", "https://install-sub?url=x")) {
            assertNull(link, EmpireDeepLink.parse(link))
        }
    }

    @Test
    fun secureSubscriptionUrlAllowlist() {
        // Scheme and host are compared in any case, and subdomains of the allowed host pass.
        assertTrue(EmpireDeepLink.isSecureSubscriptionUrl("HTTPS://a.Subs-Provider.example/s"))
        // A host that only ends with the allowed name, one that only starts with it, and plain
        // http are all refused.
        for (url in listOf("https://xsubs-provider.example/s", "https://subs-provider.example.evil.test/s", "http://subs-provider.example/s")) {
            assertFalse(url, EmpireDeepLink.isSecureSubscriptionUrl(url))
        }
    }

    @Test
    fun collapseRewritesLoneHttpKeeper() {
        // Written to real MMKV storage; a lone entry leaves nothing to remove, so collapse returns
        // false but still rewrites the URL to https without the trailing slash.
        val guid = MmkvManager.encodeSubscription("", SubscriptionItem("Empire Proxy", "http://subs-provider.example/a/"))
        assertFalse(EmpireDeepLink.collapseDuplicateSubscriptions())
        assertEquals("https://subs-provider.example/a", MmkvManager.decodeSubscription(guid)?.url)
        // Removed afterwards so that storage is left empty for the other tests.
        MmkvManager.removeSubscription(guid)
    }

    @Test
    fun shareLinkRules() {
        // Surrounding spaces are trimmed and type maps to network; the fragment is percent-decoded
        // with '+' kept literal, because decode turns '+' into %2B first.
        assertEquals(
            ProfileItem("vless", "🇳🇱 A+B", "a.example", "443", "uuid", "xtls", "ws", "sni.example", "s1"),
            SubscriptionUpdater.parseShareLink(" vless://uuid@a.example:443?type=ws&flow=xtls&sni=sni.example#%F0%9F%87%B3%F0%9F%87%B1%20A+B ", "s1"),
        )
        // No userinfo, no id before '@', no port (URI reports -1), no scheme, and empty input each
        // give null.
        for (line in listOf("vmess://eyJhZGQiOiJ4In0=", "vless://a.example:443#NoId", "vless://id@a.example#NoPort", "plain text", "")) {
            assertNull(line, SubscriptionUpdater.parseShareLink(line))
        }
    }

    @Test
    fun userInfoAndBodyRules() {
        // Keys match in any case; the missing download and the non-numeric expire both count as 0.
        assertEquals(UsageInfo(1, 0, 3, 0), SubscriptionUpdater.parseUserInfo("upload=1; TOTAL=3; expire=soon"))
        assertNull(SubscriptionUpdater.parseUserInfo(" "))
        // The characters are chosen so that the URL-safe encoding holds '-' or '_', which the next
        // assert checks.
        val body = "trojan://p@b.example:1#??>>\nvless://q@c.example:2#~~"
        val urlSafe = Base64.getUrlEncoder().withoutPadding().encodeToString(body.toByteArray())
        assertTrue(urlSafe.contains('-') || urlSafe.contains('_'))
        // Wrapped into 20-character lines, so decodeBody must drop the whitespace, map the
        // URL-safe alphabet and restore the padding.
        assertEquals(body, SubscriptionUpdater.decodeBody(urlSafe.chunked(20).joinToString("\n")))
        // A body that contains "://" comes back unchanged.
        assertEquals(body, SubscriptionUpdater.decodeBody(body))
    }
}
