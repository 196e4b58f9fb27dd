/*
 * Drives MainActivity through the servers screen and checks what it shows for stored data. It also
 * covers selecting and removing servers through their confirmation dialogs, the cleanup done on
 * entry, the home and support buttons, and the refresh on resume.
 */
package com.belvetec.ang

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.MainActivity
import com.belvetec.ang.ui.main.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ServersScreenTest : ScreenTest() {
    @Test
    fun startsOnServersScreen() {
        launch()
        // With empty storage, only the fixed parts of the screen and the empty-list card show.
        compose.onNodeWithContentDescription("Логотип EMPIRE").assertIsDisplayed()
        for (text in listOf("EMPIRE · СЕРВЕРЫ", "← Главная", "Нет серверов", "Обновить подписку", "Удалить все серверы", "Поддержка")) {
            compose.onNodeWithText(text).assertIsDisplayed()
        }
    }

    @Test
    fun listsEveryGroupsServersWithCleanedNames() {
        // storeSub returns the new guid, which becomes the server's subscriptionId.
        storeServer("🇳🇱 Amsterdam [ch1]", storeSub("Alpha"))
        storeServer("Berlin (tg1234567)", storeSub("Beta"))
        storeServer("Loose")
        launch()
        // Each row shows the cleaned server name together with its group's remarks, and a server
        // of no subscription appears under the default group's name.
        compose.onNode(hasText("Amsterdam") and hasText("Alpha")).assertIsDisplayed()
        compose.onNode(hasText("Berlin") and hasText("Beta")).assertIsDisplayed()
        compose.onNode(hasText("Loose") and hasText("Без подписки")).assertIsDisplayed()
        compose.onNodeWithText("Нет серверов").assertDoesNotExist()
    }

    @Test
    fun tapSelectsServerAndMovesCheckMark() {
        val sub = storeSub("Alpha")
        // Stored as selected before launch, so the first render marks One.
        MmkvManager.setSelectServer(storeServer("One", sub))
        val two = storeServer("Two", sub)
        launch()
        compose.onNode(hasText("One") and hasText("✓")).assertExists()
        compose.onNodeWithText("Two").performClick()
        compose.onNode(hasText("Two") and hasText("✓")).assertExists()
        compose.onNode(hasText("One") and hasText("✓")).assertDoesNotExist()
        // The tap is stored, not only drawn.
        assertEquals(two, MmkvManager.getSelectServer())
    }

    @Test
    fun trashAsksThenRemovesOnlyThatServer() {
        val sub = storeSub("Alpha")
        storeServer("One", sub)
        storeServer("Two [ch2]", sub)
        launch()
        // Matches the trash icon inside Two's row, not One's.
        val trashOfTwo = hasText("🗑") and hasAnyAncestor(hasText("Two"))
        compose.onNode(trashOfTwo).performClick()
        // The dialog uses the cleaned name, while storage holds "Two [ch2]".
        compose.onNodeWithText("Удалить сервер «Two»?").assertIsDisplayed()
        compose.onNodeWithText("Отмена").performClick()
        // Cancelling leaves both servers stored.
        assertEquals(2, MmkvManager.decodeServers().size)
        compose.onNode(trashOfTwo).performClick()
        compose.onNodeWithText("Удалить").performClick()
        // Only the confirmed server is removed; One stays.
        assertEquals(listOf("One"), MmkvManager.decodeServers().map { it.profile.remarks })
        compose.onNodeWithText("Two").assertDoesNotExist()
    }

    @Test
    fun deleteAllAsksThenShowsNoServersCard() {
        storeServer("One", storeSub("Alpha"))
        storeServer("Two")
        launch()
        compose.onNodeWithText("Удалить все серверы").performClick()
        compose.onNodeWithText("Отмена").performClick()
        // Cancelling removes nothing.
        assertEquals(2, MmkvManager.decodeServers().size)
        compose.onNodeWithText("Удалить все серверы").performClick()
        compose.onNodeWithText("Удалить").performClick()
        // Confirming removes the servers of every group, the default one included, and the
        // empty-list card returns.
        assertTrue(MmkvManager.decodeServers().isEmpty())
        compose.onNodeWithText("Нет серверов").assertIsDisplayed()
    }

    @Test
    fun entryCollapsesDuplicatesEnablesAndRenames() {
        // A plain launch with no link is expected to drop this http duplicate of Empire Proxy,
        // re-enable the disabled subscription and rename the one called "import sub".
        storeSub("Empire Proxy", "http://subs-provider.example/a")
        val kept = storeSub("Empire Proxy", "https://subs-provider.example/b")
        val disabled = storeSub("Other", "https://x.example/c", enabled = false)
        val unnamed = storeSub("import sub", "https://x.example/d")
        launch()
        val subs = MmkvManager.decodeSubscriptions().associate { it.guid to it.subscription }
        // Of the two Empire Proxy entries, only the https one is kept.
        assertEquals(setOf(kept, disabled, unnamed), subs.keys)
        assertTrue(subs.getValue(disabled).enabled)
        assertEquals("Empire Proxy", subs.getValue(unnamed).remarks)
    }

    @Test
    fun homeFinishesAndSupportOpensSupportPage() {
        val scenario = launch()
        compose.onNodeWithText("Поддержка").performClick()
        scenario.onActivity {
            // Robolectric records started activities instead of running them, so the support
            // intent can be inspected here.
            val started = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(it.getString(R.string.empire_support_url), started.dataString)
        }
        compose.onNodeWithText("← Главная").performClick()
        // Home finishes the activity.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun resumeRefreshesUntilTheScreenIsDisposed() {
        // Built with Robolectric's controller so that the test can pause and resume the activity
        // directly.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        storeServer("Late")
        // Stored after the first render, so only the refresh on resume can show it.
        controller.pause().resume()
        compose.onNodeWithText("Late").assertIsDisplayed()
        val activity = controller.get()
        // Replacing the content disposes the DisposableEffect that holds the resume observer.
        activity.setContent { }
        compose.waitForIdle()
        MmkvManager.setSelectServer("later")
        controller.pause().resume()
        // No refresh happens after this resume, so selectedGuid keeps its earlier empty value
        // instead of "later".
        assertEquals("", ViewModelProvider(activity)[MainViewModel::class.java].uiState.value.selectedGuid)
    }
}
