/*
 * Renders the servers screen for all subscription groups and gets the stored subscriptions ready
 * for it. Shared state comes from `mainViewModel.uiState`: the group list, the selected group and
 * the selected server guid. Each group becomes an `EmpireGroupSection`, which collects that
 * group's own server flow and reports back whether it is empty. Taps never change data directly:
 * selecting, removing, updating and deleting all go out as `MainAction` values through `onAction`.
 * Destructive actions first store a pending choice in local state, which opens a confirmation
 * dialog drawn after the main layout.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.handler.EmpireSubDedup
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.EmpireDeepLink
import com.belvetec.ang.ui.compose.LocalDarkTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Экран списка серверов EMPIRE: шапка с логотипом и кнопкой "← Главная",
 * карточка трафика и срока действия подписки, список серверов всех групп
 * (выбор тапом, удаление через диалог подтверждения), "Обновить подписку",
 * "Удалить все серверы" и нижняя навигация.
 */
@Suppress("ParamsComparedByRef")
@Composable
fun EmpireServersScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onHomeBack: () -> Unit,
    onSupport: () -> Unit
) {
    // The lifecycle-aware collection stops updating while the screen is below STARTED, so the
    // usage card and selection show the latest state again once the screen is visible.
    val uiState by mainViewModel.uiState.collectAsStateWithLifecycle()
    val isDark = LocalDarkTheme.current
    // The accent preference is read only once per time the screen enters composition, so a change
    // to `pref_empire_accent` shows only after the screen is composed again; a missing value falls
    // back to "mint".
    val accentKey = remember { MmkvManager.decodeSettingsString("pref_empire_accent") ?: "mint" }
    val accentColors = accentFor(accentKey)

    // These colours change together with `LocalDarkTheme`, so every card, border and text below
    // switches theme without any further checks.
    val bg = if (isDark) Color.Black else Color.White
    val ink = if (isDark) Color.White else Color.Black
    val sub = Color(if (isDark) 0xFF8B9098 else 0xFF6F7379)
    val cardBg = Color(if (isDark) 0xFF050607 else 0xFFF7F7F7)
    val line = Color(if (isDark) 0xFF1C1F24 else 0xFFE0E0E0)

    val groups = uiState.groups
    // The usage card prefers the selected group, but only if that group has usage info; otherwise
    // it takes the first group that has any; if none has, `usage` is null and the card is hidden.
    val activeGroup = groups.firstOrNull { it.id == uiState.selectedGroupId && it.usageInfo != null }
        ?: groups.firstOrNull { it.usageInfo != null }
    val usage = activeGroup?.usageInfo
    // Upload and download are added together, so a group with 1 GB up and 4 GB down counts as 5 GB
    // used.
    val usedBytes = (usage?.upload ?: 0L) + (usage?.download ?: 0L)
    val totalBytes = usage?.total ?: 0L
    val expire = usage?.expire ?: 0L
    // With 5 GB used of 10 GB, pct is 50.0; with 12 GB used of 10 GB it is clamped to 100.0; with
    // no total (`totalBytes` 0, the unlimited case) the bar is drawn full at 100.0.
    val pct = if (totalBytes > 0) ((usedBytes * 100.0 / totalBytes).coerceIn(0.0, 100.0)) else 100.0

    // Keyed on Unit, this runs once each time the screen enters composition. Duplicates are
    // collapsed before the loop, so the loop only sees the subscriptions that remain.
    LaunchedEffect(Unit) {
        EmpireDeepLink.collapseDuplicateSubscriptions()
        // Выключенные подписки включаются, безымянные ("import sub" или пустое
        // название) переименовываются в "Empire Proxy"; сохраняются только изменённые.
        for (item in MmkvManager.decodeSubscriptions()) {
            var sub = item.subscription
            var changed = false
            if (!sub.enabled) {
                sub = sub.copy(enabled = true)
                changed = true
            }
            if (sub.remarks.isBlank() || sub.remarks == "import sub") {
                sub = sub.copy(remarks = EmpireSubDedup.EMPIRE_REMARKS)
                changed = true
            }
            if (changed) {
                MmkvManager.encodeSubscription(item.guid, sub)
            }
        }
        // The refresh comes last so the group list is rebuilt from subscriptions that are already
        // saved as enabled and renamed.
        mainViewModel.onAction(MainAction.RefreshGroups)
    }

    // Holds the guid and the display remarks of the server waiting for removal; a non-null value
    // opens the confirmation dialog, and null closes it.
    var pendingRemoval by remember { mutableStateOf<Pair<String, String>?>(null) }
    // When true, the delete-all confirmation dialog is shown; both dialog buttons and dismissing
    // it reset it to false.
    var confirmDeleteAll by remember { mutableStateOf(false) }

    // Группы, у которых загруженный список серверов оказался пустым; если пусты
    // все группы, показывается карточка "нет серверов".
    val emptyCheckedGroupIds = remember { mutableStateMapOf<String, Boolean>() }
    // A group that has not reported yet has no map entry, so it does not count as empty; the "no
    // servers" card waits until every current group has reported true. The `isNotEmpty` guard is
    // needed because `all` on an empty list is true. Entries for groups that no longer exist stay
    // in the map but are ignored, since only current groups are checked.
    val confirmedAllGroupsEmpty = groups.isNotEmpty() && groups.all { emptyCheckedGroupIds[it.id] == true }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        // The content is capped at 520 dp and centred by the outer Box, so on wide screens it
        // stays a single column.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
        ) {
            // Шапка: логотип слева, кнопка "← Главная" справа
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.empire_logo),
                    contentDescription = stringResource(id = R.string.empire_logo_desc),
                    modifier = Modifier.size(38.dp)
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        text = stringResource(id = R.string.empire_servers_title),
                        color = ink,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.6.sp
                    )
                    Text(
                        text = stringResource(id = R.string.empire_version, "1.0.10"),
                        color = Color(if (isDark) 0xFF4A4D53 else 0xFFB0B3B8),
                        fontSize = 9.sp
                    )
                }
                Spacer(Modifier.weight(1f))
                // `clickable` is placed before `background` and `padding`, so the whole padded
                // pill, not only the text, reacts to the tap.
                Box(
                    modifier = Modifier
                        .clickable(onClick = onHomeBack)
                        .background(cardBg, RoundedCornerShape(10.dp))
                        .border(1.dp, line, RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = stringResource(id = R.string.empire_back_home),
                        color = sub,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            Text(
                text = stringResource(id = R.string.empire_tap_to_connect),
                modifier = Modifier.padding(top = 14.dp),
                color = sub,
                fontSize = 12.sp
            )

            // The whole traffic card depends on `usage`, so it disappears when no group carries
            // usage info, even if servers are listed.
            if (usage != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp)
                        .background(cardBg, RoundedCornerShape(16.dp))
                        .border(1.dp, line, RoundedCornerShape(16.dp))
                        .padding(horizontal = 18.dp, vertical = 15.dp)
                ) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = stringResource(id = R.string.empire_traffic),
                            color = ink,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.weight(1f))
                        // A positive total shows "used of total"; a total of 0 switches to the
                        // unlimited string, which shows only the used amount.
                        Text(
                            text = if (totalBytes > 0) {
                                stringResource(
                                    id = R.string.empire_traffic_of,
                                    EmpireFormat.formatBytes(usedBytes),
                                    EmpireFormat.formatBytes(totalBytes)
                                )
                            } else {
                                stringResource(id = R.string.empire_traffic_unlimited, EmpireFormat.formatBytes(usedBytes))
                            },
                            color = sub,
                            fontSize = 12.sp
                        )
                    }
                    // Полоса расхода трафика
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                            .height(4.dp)
                            .background(line, RoundedCornerShape(99.dp))
                    ) {
                        // The fill width is a fraction of the track: pct 50.0 gives 0.5 of the
                        // width, and pct 0 gives an empty track.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(pct.toFloat() / 100f)
                                .height(4.dp)
                                .background(accentColors.line, RoundedCornerShape(99.dp))
                        )
                    }
                    Text(
                        text = if (expire > 0) {
                            // `expire` is in seconds and is multiplied by 1000 for `Date`, which
                            // takes milliseconds; an expire value of 86400 becomes 86,400,000 ms.
                            // A zero or negative value shows the no-expiry text instead.
                            stringResource(
                                id = R.string.empire_valid_until,
                                SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(1000L * expire))
                            )
                        } else {
                            stringResource(id = R.string.empire_no_expiry)
                        },
                        modifier = Modifier.padding(top = 8.dp),
                        color = sub,
                        fontSize = 11.5.sp
                    )
                }
            }

            // `weight(1f)` gives the scrolling list all the height that is left, so the update
            // button, delete-all link and bottom navigation stay fixed at the bottom, whatever the
            // number of servers.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The card shows both when there are no groups at all and when every group has
                // confirmed an empty server list. While groups are still loading, it stays hidden.
                if (groups.isEmpty() || confirmedAllGroupsEmpty) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(cardBg, RoundedCornerShape(16.dp))
                            .border(1.dp, line, RoundedCornerShape(16.dp))
                            .padding(20.dp)
                    ) {
                        Text(
                            text = stringResource(id = R.string.empire_no_servers_title),
                            color = ink,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = stringResource(id = R.string.empire_no_servers_body),
                            modifier = Modifier.padding(top = 6.dp),
                            color = sub,
                            fontSize = 13.sp
                        )
                        Text(
                            text = stringResource(id = R.string.empire_no_servers_hint),
                            modifier = Modifier.padding(top = 4.dp),
                            color = sub,
                            fontSize = 13.sp
                        )
                    }
                }

                for (group in groups) {
                    // `key(group.id)` ties each section's collected flow and effect to its group,
                    // so reordering or removing groups does not move one group's state onto
                    // another.
                    key(group.id) {
                        // `onEmptyChange` writes into the shared map under this group's id, which
                        // is the only way `confirmedAllGroupsEmpty` learns about each section; a
                        // remove tap only stores the pending pair, and nothing is deleted until
                        // the dialog is confirmed.
                        EmpireGroupSection(
                            group = group,
                            mainViewModel = mainViewModel,
                            selectedGuid = uiState.selectedGuid,
                            accentLine = accentColors.line,
                            cardBg = cardBg,
                            cardLine = line,
                            ink = ink,
                            sub = sub,
                            onEmptyChange = { empty -> emptyCheckedGroupIds[group.id] = empty },
                            onSelect = { guid -> onAction(MainAction.SelectServer(guid)) },
                            onRemove = { guid, remarks -> pendingRemoval = guid to remarks }
                        )
                    }
                }
            }

            // The whole card is clickable and sends `UpdateSubscriptions` directly, with no
            // confirmation, because the action adds or refreshes data rather than deleting it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .background(cardBg, RoundedCornerShape(16.dp))
                    .border(1.dp, line, RoundedCornerShape(16.dp))
                    .clickable { onAction(MainAction.UpdateSubscriptions) }
                    .padding(horizontal = 18.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(id = R.string.empire_update_subscription),
                    modifier = Modifier.weight(1f),
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // This tap only raises `confirmDeleteAll`; `RemoveAllServers` is sent from the dialog
            // below.
            Text(
                text = stringResource(id = R.string.empire_delete_all),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { confirmDeleteAll = true }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = Color(0xFFE5484D),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .height(64.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                NavItem(stringResource(id = R.string.empire_nav_home), false, ink, sub, Modifier.weight(1f), onHomeBack)
                // The servers entry is passed as the current item and gets no click callback,
                // unlike the home and support entries.
                NavItem(stringResource(id = R.string.empire_nav_servers), true, ink, sub, Modifier.weight(1f))
                NavItem(stringResource(id = R.string.empire_nav_support), false, ink, sub, Modifier.weight(1f), onSupport)
            }
        }
    }

    // The pair is destructured into the guid to remove and the remarks used for the name in the
    // message. Confirming sends `RemoveServer` first and then clears the state, so the dialog
    // closes after the action has been sent.
    pendingRemoval?.let { (guid, remarks) ->
        AlertDialog(
            onDismissRequest = { pendingRemoval = null },
            title = { Text(text = stringResource(id = R.string.empire_delete_title), color = ink) },
            text = {
                Text(
                    text = stringResource(id = R.string.empire_delete_body, EmpireFormat.serverName(remarks)),
                    color = sub
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    onAction(MainAction.RemoveServer(guid))
                    pendingRemoval = null
                }) { Text(text = stringResource(id = R.string.empire_confirm_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoval = null }) {
                    Text(text = stringResource(id = R.string.empire_confirm_cancel), color = sub)
                }
            },
            containerColor = cardBg
        )
    }

    // This dialog reuses the `empire_delete_all` string as its body text, so the question matches
    // the link that opened it.
    if (confirmDeleteAll) {
        AlertDialog(
            onDismissRequest = { confirmDeleteAll = false },
            title = { Text(text = stringResource(id = R.string.empire_delete_title), color = ink) },
            text = { Text(text = stringResource(id = R.string.empire_delete_all), color = sub) },
            confirmButton = {
                TextButton(onClick = {
                    onAction(MainAction.RemoveAllServers)
                    confirmDeleteAll = false
                }) { Text(text = stringResource(id = R.string.empire_confirm_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeleteAll = false }) {
                    Text(text = stringResource(id = R.string.empire_confirm_cancel), color = sub)
                }
            },
            containerColor = cardBg
        )
    }
}

/**
 * Серверы одной группы; о том, пуст ли её список, сообщает через `onEmptyChange`.
 */
@Suppress("ParamsComparedByRef")
@Composable
private fun EmpireGroupSection(
    group: GroupMapItem,
    mainViewModel: MainViewModel,
    selectedGuid: String,
    accentLine: Color,
    cardBg: Color,
    cardLine: Color,
    ink: Color,
    sub: Color,
    onEmptyChange: (Boolean) -> Unit,
    onSelect: (String) -> Unit,
    onRemove: (String, String) -> Unit
) {
    // Each section collects its own flow for its group id, so only the sections whose server list
    // changed are composed again.
    val servers by mainViewModel.serversForGroup(group.id).collectAsStateWithLifecycle()

    // Keyed on the emptiness flag rather than on the list, so the parent is told only when a group
    // turns empty or non-empty, not on every change to the list.
    LaunchedEffect(group.id, servers.isEmpty()) {
        onEmptyChange(servers.isEmpty())
    }

    // The effect above is registered before this return, so an empty group still reports true even
    // though it draws nothing.
    if (servers.isEmpty()) return

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        for (server in servers) {
            // `key(server.guid)` keeps the state of each row with its server when the list order
            // changes.
            key(server.guid) {
                // Only the row whose guid equals `selectedGuid` gets the thicker accent border,
                // the filled dot and the check mark.
                val isActive = server.guid == selectedGuid
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(cardBg, RoundedCornerShape(16.dp))
                        .border(
                            if (isActive) 1.5.dp else 1.dp,
                            if (isActive) accentLine else cardLine,
                            RoundedCornerShape(16.dp)
                        )
                        .clickable { onSelect(server.guid) }
                        .padding(horizontal = 18.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Inactive rows still draw a transparent 10 dp dot, so server names line up in
                    // one column whether or not a row is selected.
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .background(
                                if (isActive) accentLine else Color.Transparent,
                                CircleShape
                            )
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = EmpireFormat.serverName(server.profile.remarks),
                            color = ink,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            // Название группы, из которой пришёл сервер
                            group.remarks,
                            color = sub,
                            fontSize = 12.sp
                        )
                    }
                    if (isActive) {
                        Text(text = "✓", color = accentLine, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    // The trash icon has its own `clickable` inside the row's one; the inner
                    // handler takes the tap, so removing a server does not select it as well. It
                    // passes the raw remarks, which the dialog formats with `serverName`.
                    Text(
                        text = "🗑",
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .clickable { onRemove(server.guid, server.profile.remarks) },
                        color = sub,
                        fontSize = 15.sp
                    )
                }
            }
        }
    }
}
