/*
 * The start: shows EmpireServersScreen in a Material 3 theme that follows the system's dark mode,
 * refreshes the groups on every resume, and installs the subscriptions and configs that deep links
 * (EmpireDeepLink) bring, at creation and in onNewIntent.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.handler.EmpireSubDedup
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.ui.compose.LocalDarkTheme
import com.belvetec.ang.ui.main.EmpireLifecycleObserverDisposable
import com.belvetec.ang.ui.main.EmpireServersScreen
import com.belvetec.ang.ui.main.MainAction
import com.belvetec.ang.ui.main.MainViewModel
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity, so the screen, the resume observer and the install coroutines all
     * act on one MainViewModel, which also survives recreation such as rotation.
     */
    private val mainViewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before anything touches MmkvManager, whose storages open lazily through
        // MMKV.mmkvWithID; both the install below and the first refresh read them.
        MMKV.initialize(this)
        setContent {
            val dark = isSystemInDarkTheme()
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                CompositionLocalProvider(LocalDarkTheme provides dark) {
                    val lifecycleOwner = LocalLifecycleOwner.current
                    DisposableEffect(lifecycleOwner) {
                        // Only ON_RESUME refreshes, and that includes the first resume after
                        // creation; this is what fills the groups, because MainUiState starts
                        // empty and nothing else refreshes at start.
                        val observer = LifecycleEventObserver { _, event ->
                            if (event == Lifecycle.Event.ON_RESUME) mainViewModel.onAction(MainAction.RefreshGroups)
                        }
                        lifecycleOwner.lifecycle.addObserver(observer)
                        // The returned disposable goes with the effect when it leaves composition;
                        // ServersScreenTest expects that resumes after the content is replaced
                        // change nothing.
                        EmpireLifecycleObserverDisposable(lifecycleOwner, observer)
                    }
                    EmpireServersScreen(
                        mainViewModel = mainViewModel,
                        onAction = mainViewModel::onAction,
                        onHomeBack = ::finish,
                        onSupport = {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.empire_support_url))))
                        }
                    )
                }
            }
        }
        // Skipped when restoring saved state, because the recreated activity keeps the same intent
        // and would install the same link a second time.
        if (savedInstanceState == null) intent?.data?.let { install(it.toString()) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link that reaches the running activity is installed each time; there is no saved state
        // to check here.
        intent.data?.let { install(it.toString()) }
    }

    private fun install(link: String) {
        val request = EmpireDeepLink.parse(link) ?: return
        // Subscription URLs are checked on the main thread before any storage or network work, and
        // RulesTest shows that only https URLs under one allowed domain pass. Config links get no
        // such check.
        if (request is EmpireDeepLink.Request.Subscription && !EmpireDeepLink.isSecureSubscriptionUrl(request.url)) return
        // Runs on the IO dispatcher because the subscription fetch blocks on the network and MMKV
        // calls are synchronous.
        lifecycleScope.launch(Dispatchers.IO) {
            when (request) {
                is EmpireDeepLink.Request.Subscription -> installSubscription(request.url)
                is EmpireDeepLink.Request.Config -> installConfig(request.url)
            }
            // Runs on the IO thread; refresh only assigns StateFlow values, which may be set from
            // any thread.
            mainViewModel.onAction(MainAction.RefreshGroups)
        }
    }

    private fun installSubscription(url: String) {
        // Reuses the first subscription already named EMPIRE_REMARKS, so installing again rewrites
        // that entry; when there is none, the blank guid makes encodeSubscription create a new
        // one.
        val existing = MmkvManager.decodeSubscriptions().firstOrNull { it.subscription.remarks == EmpireSubDedup.EMPIRE_REMARKS }
        val guid = MmkvManager.encodeSubscription(existing?.guid.orEmpty(), EmpireDeepLink.subscription(url, existing?.subscription))
        EmpireDeepLink.collapseDuplicateSubscriptions()
        // Read back after collapseDuplicateSubscriptions, which may remove or rewrite entries; if
        // this guid is gone, nothing is fetched.
        val subscription = MmkvManager.decodeSubscription(guid) ?: return
        // Updates this one subscription directly, so its enabled switch is not consulted the way
        // updateAll consults it.
        val result = SubscriptionUpdater.update(listOf(SubscriptionCache(guid, subscription)))
        val ids = MmkvManager.decodeServersOf(guid).map { it.guid }
        // Servers are read back after the update, and a failed fetch keeps the old ones, so the
        // choice to select is left to canSelectSubscription with the result.
        if (EmpireDeepLink.canSelectSubscription(result, ids)) MmkvManager.setSelectServer(ids.first())
    }

    private fun installConfig(link: String) {
        // parseShareLink is called without a subscription id, so the server lands in the default
        // group; an unparseable link leaves the list empty and stores nothing.
        val ids = listOfNotNull(SubscriptionUpdater.parseShareLink(link)?.let { MmkvManager.encodeServerConfig("", it) })
        if (EmpireDeepLink.canSelectConfig(ids.size, ids)) MmkvManager.setSelectServer(ids.first())
    }
}
