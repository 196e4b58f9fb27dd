package com.belvetec.ang.ui.main

/** What the servers screen asks of [MainViewModel]. */
sealed interface MainAction {
    data object RefreshGroups : MainAction
    data class SelectServer(val guid: String) : MainAction
    data class RemoveServer(val guid: String) : MainAction
    data object UpdateSubscriptions : MainAction
    data object RemoveAllServers : MainAction
}
