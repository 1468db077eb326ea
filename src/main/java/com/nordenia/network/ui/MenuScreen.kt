package com.nordenia.network.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.nordenia.network.data.Billing

/**
 * The Me menu: the open [section] ("notifications" or "settings"; billing shows inside settings
 * on its own tab), the people picker the header's button opens, and the photo camera.
 */
@Composable
fun MenuScreen(section: String, onSection: (String) -> Unit, onOpenPeople: (String) -> Unit) {
    val shooting = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        when (section) {
            "settings" -> if (Billing.tab.value == "billing") BillingPane() else SettingsScreen(null) { shooting.value = true }
            else -> NotificationsPane()
        }
        if (shooting.value) AvatarCamera(shooting)
    }
    if (MenuUi.picking.value) {
        StudioContextMenu(
            "People",
            listOf(
                MenuItem("followers", "Followers", "users") { onOpenPeople("followers") },
                MenuItem("following", "Following", "user-check") { onOpenPeople("following") },
                MenuItem("connections", "Relations", "heart-handshake") { onOpenPeople("connections") },
            ),
            onDismiss = { MenuUi.picking.value = false },
        )
    }
}

/** The menu's header: the section switch, with the people button on notifications. */
@Composable
fun MenuHeader(section: String, onSection: (String) -> Unit) = MenuSectionContent(section, onSection, MenuUi.picking)

/** Switches the menu's sections; [onPick], when given, adds the button that opens the people picker. */
@Composable
internal fun MenuSwitch(section: String, onSection: (String) -> Unit, onPick: (() -> Unit)?) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Segmented(listOf("notifications" to "Notifications", "settings" to "Settings"), section, onSection, compact = true)
        if (onPick != null) {
            RoundButton(onPick, Modifier.semantics { contentDescription = "People" }) { Lucide("users", 16.dp, Brand.text) }
        }
    }
}
