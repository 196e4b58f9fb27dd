/*
 * Holds the servers screen's state, read from MmkvManager: the groups (each subscription, then the
 * default group while servers of no subscription exist), the selection, and one server flow per
 * group. Every action stores its change and then rebuilds that state.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.ServersCache
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * selectedGroupId is the subscription id of the selected server; it is empty both for the default
 * group and when the selected guid matches no stored server.
 */
data class MainUiState(
    val groups: List<GroupMapItem> = emptyList(),
    val selectedGroupId: String = "",
    val selectedGuid: String = "",
)

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    /**
     * One flow per group id, created lazily in serversForGroup; the map is concurrent because
     * refresh also runs on IO threads, from subscription updates and deep-link installs.
     */
    private val serverFlows = ConcurrentHashMap<String, MutableStateFlow<List<ServersCache>>>()

    /** The same flow each time for the same group. */
    fun serversForGroup(groupId: String): StateFlow<List<ServersCache>> =
        serverFlows.getOrPut(groupId) { MutableStateFlow(MmkvManager.decodeServersOf(groupId)) }

    fun onAction(action: MainAction) {
        when (action) {
            // Stores nothing; it only reaches the refresh below.
            MainAction.RefreshGroups -> Unit
            is MainAction.SelectServer -> MmkvManager.setSelectServer(action.guid)
            is MainAction.RemoveServer -> MmkvManager.removeServer(action.guid)
            MainAction.RemoveAllServers -> MmkvManager.removeAllServers()
            MainAction.UpdateSubscriptions -> {
                // The update blocks on the network, so it runs on IO and refreshes when done; the
                // return skips the immediate refresh, which would only show the old state.
                viewModelScope.launch(Dispatchers.IO) {
                    SubscriptionUpdater.updateAll()
                    refresh()
                }
                return
            }
        }
        refresh()
    }

    private fun refresh() {
        // One read of all servers feeds the default-group check, the selection lookup and every
        // flow, so all three agree.
        val servers = MmkvManager.decodeServers()
        val groups = MmkvManager.decodeSubscriptions().map {
            GroupMapItem(it.guid, it.subscription.remarks, MmkvManager.decodeSubscriptionUsage(it.guid))
        }.toMutableList()
        // The default group, with id "", is added last and only while some server has no
        // subscription.
        if (servers.any { it.profile.subscriptionId.isEmpty() }) {
            groups += GroupMapItem("", getApplication<Application>().getString(R.string.empire_default_group))
        }
        val selectedGuid = MmkvManager.getSelectServer().orEmpty()
        val selectedGroupId = servers.firstOrNull { it.guid == selectedGuid }?.profile?.subscriptionId.orEmpty()
        _uiState.value = MainUiState(groups, selectedGroupId, selectedGuid)
        // Only flows that some caller has requested are updated; a group that no longer exists
        // keeps its flow, which now holds an empty list.
        serverFlows.forEach { (groupId, flow) -> flow.value = servers.filter { it.profile.subscriptionId == groupId } }
    }
}
