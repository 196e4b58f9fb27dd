/*
 * Drives MainActivity and SubscriptionUpdater against local SubsProvider servers and checks both
 * the screen and what MmkvManager stores. Each test seeds state with storeSub and storeServer,
 * then either launches the activity, optionally with a deep link, or calls updateAll directly.
 * Servers come from provider bodies built from the two share links below, and traffic figures come
 * from the subscription-userinfo header or stored UsageInfo.
 */
package com.belvetec.ang

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.UsageInfo
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import subsprovider.SubsProvider

/** Update and deep-link installs through MainActivity, against the provider stand-in. */
class SubscriptionTest : ScreenTest() {
    /**
     * The first remark is percent-encoded and includes Amsterdam, so assertions match it by that
     * word.
     */
    private val links = "vless://id1@a.example:443?type=ws#%F0%9F%87%B3%F0%9F%87%B1%20Amsterdam\ntrojan://id2@b.example:8443#Frankfurt"

    /**
     * Fails the test if no node shows the text within ten seconds.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun link(scheme: String, host: String, url: String) = "$scheme://$host?url=" + URLEncoder.encode(url, "UTF-8")

    @Test
    fun updateCardReplacesServersAndShowsTraffic() {
        // Serves the links Base64-encoded.
        val base64 = Base64.getEncoder().encodeToString(links.toByteArray())
        // Upload is 1 GiB and download 4 GiB, 5 GiB in all, against a 10 GiB total, which gives
        // the text asserted below.
        SubsProvider(base64, "upload=1073741824; download=4294967296; total=10737418240; expire=1893456000").use { provider ->
            storeServer("Old", storeSub("Alpha", provider.url))
            launch()
            compose.onNodeWithText("Обновить подписку").performClick()
            waitForText("Frankfurt")
            compose.onNode(hasText("Amsterdam") and hasText("Alpha")).assertIsDisplayed()
            compose.onNodeWithText("Old").assertDoesNotExist()
            compose.onNodeWithText("5.0 GB из 10.0 GB").assertIsDisplayed()
            // The header's expire is in seconds, and Date takes milliseconds.
            val date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(1893456000000L))
            compose.onNodeWithText("Действует до $date").assertIsDisplayed()
        }
    }

    @Test
    fun trafficCardShowsUnlimitedAndNoExpiry() {
        val sub = storeSub("Alpha")
        storeServer("One", sub)
        // 1536 bytes is 1.5 KB at 1024 bytes per KB, and the zero fields give the unlimited and
        // no-expiry texts.
        MmkvManager.encodeSubscriptionUsage(sub, UsageInfo(1536, 0, 0, 0))
        launch()
        compose.onNodeWithText("1.5 KB · без ограничений").assertIsDisplayed()
        compose.onNodeWithText("Бессрочно").assertIsDisplayed()
    }

    @Test
    fun failingSubscriptionsKeepTheirServers() {
        SubsProvider(links).use { good ->
            SubsProvider("no links here").use { noLinks ->
                storeSub("Good", good.url)
                // Same server, but this path answers 404.
                val missing = storeSub("Missing", good.url.replace("/sub", "/gone"))
                // Answers 200 with a body that holds no share links.
                val empty = storeSub("Empty", noLinks.url)
                storeServer("Kept", missing)
                storeServer("Kept too", empty)
                // Disabled and pointing at port 1, so contacting it could only fail.
                storeSub("Off", "https://subs-provider.example:1/sub", enabled = false)
                assertEquals(SubscriptionUpdateResult(2, 1, 2), SubscriptionUpdater.updateAll())
                val kept = MmkvManager.decodeServers().filter { it.profile.subscriptionId in setOf(missing, empty) }
                assertEquals(listOf("Kept", "Kept too"), kept.map { it.profile.remarks })
            }
        }
    }

    @Test
    fun installSubStoresUpdatesAndSelectsFirstServer() {
        SubsProvider(links).use { provider ->
            storeSub("Empire Proxy", "http://subs-provider.example/old")
            // Both existing subscriptions share the installed name; afterwards only the provider's
            // url may remain.
            storeSub("Empire Proxy", "")
            launch(link("empire", "install-sub", provider.url))
            waitForText("Frankfurt")
            assertEquals(listOf(provider.url), MmkvManager.decodeSubscriptions().map { it.subscription.url })
            compose.onNode(hasText("Amsterdam") and hasText("✓")).assertIsDisplayed()
        }
    }

    @Test
    fun installSubRefusesOtherUrlsAndInstallConfigImportsAndSelects() {
        // Plain http is refused.
        launch(link("empire", "install-sub", "http://subs-provider.example/sub"))
        // A host that merely starts with the provider's name is refused.
        launch(link("empire", "install-sub", "https://subs-provider.example.evil.test/sub"))
        launch(link("empire", "install-config", "not a share link"))
        launch(link("v2rayng", "install-config", "vless://id@c.example:443?type=tcp#Config"))
        waitForText("Config")
        compose.onNode(hasText("Config") and hasText("✓") and hasText("Без подписки")).assertIsDisplayed()
        // The refused links must leave no subscription behind.
        assertTrue(MmkvManager.decodeSubscriptions().isEmpty())
        assertEquals(listOf("Config"), MmkvManager.decodeServers().map { it.profile.remarks })
    }
}
