/*
 * Builds a scrolling settings screen made of collapsible groups: a profile group for editing and
 * saving the bio or changing the photo, and an account group that lists saved accounts. At most
 * one group is open at a time. SettingsScreen holds the selected key, starting from
 * initialSection, and passes it to each Group, whose header tap toggles it. On first composition
 * the current bio is loaded from the API, using the session's username or one fetched from the
 * server. Account rows read AuthStore's account flow and call AuthStore to switch, remove, add or
 * sign out.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordenia.network.data.Api
import com.nordenia.network.data.AuthStore

import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(initialSection: String?, onPhoto: () -> Unit) {
    // Holds the key of the open group, or null when all are closed; an initialSection that matches
    // no key leaves every group closed.
    var selected by remember { mutableStateOf(initialSection) }
    var bio by remember { mutableStateOf("") }
    // Shows "Saved" after a successful save and the exception's message after a failure; it is
    // null before any save.
    var saved by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The effect is keyed on Unit, so the bio loads once each time the screen enters composition
    // and not on every recomposition.
    LaunchedEffect(Unit) {
        // Api.me() is called only when no session user is cached; if neither source gives a
        // username, the effect ends and bio stays empty.
        val username = Session.me?.username ?: runCatching { Api.me() }.getOrNull()?.username ?: return@LaunchedEffect
        // A failing profile request also leaves bio empty instead of throwing out of the effect.
        bio = runCatching { Api.profile(username).bio }.getOrNull().orEmpty()
    }

    // The top and bottom padding add headerHeight and navHeight, so the first and last items clear
    // those bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 12.dp, top = headerHeight + 8.dp, end = 12.dp, bottom = navHeight + 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Switches between these settings and the billing pane.
        BillingTabs()
        // Tapping the open group's header closes it; tapping another group's header opens that
        // one, which closes the current one.
        Group("profile", "Profile", selected, { selected = if (selected == "profile") null else "profile" }) {
            // Each change is cut to its first 160 characters, so longer pasted text is truncated;
            // the "Bio" hint shows only while the field is empty.
            BasicTextField(
                value = bio,
                onValueChange = { bio = it.take(160) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp).clip(RoundedCornerShape(12.dp)).background(Brand.panel).padding(12.dp),
                textStyle = TextStyle(color = Brand.text, fontSize = 15.sp),
                cursorBrush = SolidColor(Brand.accent),
                decorationBox = { inner -> if (bio.isEmpty()) Text("Bio", color = Brand.muted, fontSize = 15.sp); inner() },
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The save runs in the composition's scope, so leaving the screen cancels a
                // pending save. On success Session.revision is incremented. On failure the error's
                // message becomes the status; a null message leaves the status line hidden.
                Action("Save") { scope.launch { runCatching { Api.updateBio(bio) }.onSuccess { Session.revision++; saved = "Saved" }.onFailure { saved = it.message } } }
                Action("Change photo", onPhoto)
            }
        }
        Group("account", "Account", selected, { selected = if (selected == "account") null else "account" }) {
            // Reuses the shared settingsColumnContent lambda for the account list.
            settingsColumnContent()
        }
        // The status stays visible through later edits until the next save replaces it.
        saved?.let { Text(it, color = Brand.muted, fontSize = 12.sp) }
    }
}

/**
 * Wraps SettingsColumnBody as a ColumnScope content lambda in the shape Group expects for its
 * content.
 */
internal val settingsColumnContent: @Composable ColumnScope.() -> Unit = { SettingsColumnBody() }

/** The saved accounts: switch to one or remove it; add another account or sign out. */
@Composable
internal fun SettingsColumnBody() {
    // The flow is collected as state, so the rows recompose whenever the stored account list
    // changes, such as after Remove or Add account.
    val accounts by AuthStore.accounts.collectAsState()
    accounts.forEach { a ->
        Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
            StudioAvatar(a.avatarUrl, a.displayName, a.username, 32.dp)
            // A blank display name falls back to the username, and long names are held to one
            // line.
            Text(a.displayName.ifBlank { a.username }, Modifier.weight(1f).padding(horizontal = 10.dp), color = Brand.text, fontSize = 14.sp, maxLines = 1)
            // The active account can't be switched to, only removed.
            if (!Session.isMe(a.username)) {
                Action("Switch") { AuthStore.switchTo(a.username) }
                Spacer(Modifier.width(6.dp))
            }
            // Remove is offered on every row, the active account included.
            Action("Remove") { AuthStore.removeAccount(a.username) }
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Action("Add account") { AuthStore.addAnother() }
        Action("Sign out") { AuthStore.signOut() }
    }
}

/**
 * A rounded card whose header row is always shown; its content is composed only while selected
 * equals key.
 */
@Composable
private fun Group(key: String, title: String, selected: String?, onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Brand.surface2)) {
        Row(Modifier.fillMaxWidth().height(44.dp).tap(onClick = onClick).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = Brand.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The chevron turns 180 degrees while the group is open, with no animation.
            Lucide("chevron-down", 16.dp, Brand.text, Modifier.rotate(if (selected == key) 180f else 0f))
        }
        if (selected == key) Column(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp), content = content)
    }
}

@Composable
private fun Action(label: String, onClick: () -> Unit) {
    // A corner radius of 999.dp is more than half the 36.dp height, so the button is a fully
    // rounded pill at any width.
    Box(Modifier.height(36.dp).clip(RoundedCornerShape(999.dp)).background(Brand.accent).tap(onClick = onClick).padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
        Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
