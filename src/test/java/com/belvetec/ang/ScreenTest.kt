/*
 * Base for Robolectric tests that launch MainActivity. Before each test it empties the shared MMKV
 * storage, and its helpers store subscriptions and servers and start the activity, with or without
 * a deep link.
 */
package com.belvetec.ang

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.MainActivity
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

/** Base of the tests that run MainActivity: storage starts empty, helpers store what a test needs. */
@RunWith(AndroidJUnit4::class)
abstract class ScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun emptyStorage() {
        // removeSubscription also drops each subscription's servers and usage; removeAllServers
        // then catches servers of no subscription, and the selection is reset because storage
        // outlives a test.
        MmkvManager.decodeSubscriptions().forEach { MmkvManager.removeSubscription(it.guid) }
        MmkvManager.removeAllServers()
        MmkvManager.setSelectServer("")
    }

    fun storeSub(remarks: String, url: String = "", enabled: Boolean = true) =
        MmkvManager.encodeSubscription("", SubscriptionItem(remarks, url, enabled))

    /**
     * Both helpers pass a blank guid, so storage creates a new one and returns it.
     */
    fun storeServer(remarks: String, subscriptionId: String = "") =
        MmkvManager.encodeServerConfig("", ProfileItem("vless", remarks, "h.example", "443", "id", null, "tcp", null, subscriptionId))

    fun launch(link: String? = null): ActivityScenario<MainActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // ACTION_VIEW with data is what MainActivity's onCreate reads to install a link.
        link?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        return ActivityScenario.launch<MainActivity>(intent).also { compose.waitForIdle() }
    }
}
