package com.nordenia.network

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordenia.network.data.Api
import com.nordenia.network.data.AuthStore
import com.nordenia.network.data.Billing
import com.nordenia.network.ui.AuthScreen
import com.nordenia.network.ui.Brand
import com.nordenia.network.ui.ClubNavButtons
import com.nordenia.network.ui.ClubSettingsNav
import com.nordenia.network.ui.ClubsHome
import com.nordenia.network.ui.DmNavButtons
import com.nordenia.network.ui.FeedHeader
import com.nordenia.network.ui.FeedScreen
import com.nordenia.network.ui.HeaderSearchSpec
import com.nordenia.network.ui.LocalOpenProfile
import com.nordenia.network.ui.LocalPostBack
import com.nordenia.network.ui.MenuHeader
import com.nordenia.network.ui.MenuScreen
import com.nordenia.network.ui.NavTab
import com.nordenia.network.ui.PeopleScreen
import com.nordenia.network.ui.PersonPill
import com.nordenia.network.ui.ProfileScreen
import com.nordenia.network.ui.QuestionFeed
import com.nordenia.network.ui.RecordScreen
import com.nordenia.network.ui.SanityInbox
import com.nordenia.network.ui.SanityThreadScreen
import com.nordenia.network.ui.Session
import com.nordenia.network.ui.StudioShell
import com.nordenia.network.ui.edgeSlide
import com.nordenia.network.ui.headerHeight
import com.nordenia.network.ui.sendSanityVideo
import kotlinx.coroutines.launch
import kotlin.math.abs

/** The activity's root content. */
@Composable
internal fun MainActivityContent(activity: MainActivity) = OnCreateContent(activity).Content()

/** The root composable plus the push-screen switch. */
internal class OnCreateContent(private val activity: MainActivity) {
    @Composable
    fun Content() {
        // While signed out only AuthScreen is composed, so all remembered navigation state below
        // is dropped.
        val signedIn by AuthStore.signedIn.collectAsState()
        if (!signedIn) {
            AuthScreen(activity.authError.collectAsState().value)
        } else {
            val generation by AuthStore.generation.collectAsState()
            // This relaunches on every sign-in and every account generation.
            LaunchedEffect(signedIn, generation) { runSignedInEffect(activity) }

            // A new account generation rebuilds all navigation state below.
            key(generation) {
                /** The push-screen stack; its last entry is the visible page. */
                val stackState = remember { mutableStateOf(listOf<Screen>(activity.startScreen ?: Screen.Feed)) }
                var stack by stackState
                // Back is intercepted only while there is a page to pop. At the root, the system
                // handles it.
                BackHandler(stack.size > 1) { stack = stack.dropLast(1) }
                // The feed's tab strip and query live at the root so they survive pushing
                // pages on top and returning to the feed.
                val feedTabState = remember { mutableStateOf("find") }
                var feedTab by feedTabState
                val feedQueryState = remember { mutableStateOf("") } // header-search query ("" = plain feed)
                // Which Me-menu section is open -- kept at the root so it survives navigation.
                val menuSectionState = remember { mutableStateOf("notifications") }
                var menuSection by menuSectionState
                // Billing can ask the root to open a page; the effect reacts to each new request.
                val openRequest = Billing.openRequest.intValue
                // Each new request value relaunches the effect. It writes straight into the root's
                // menu section and stack, then consumes the request so a later launch or account
                // doesn't open it again.
                LaunchedEffect(openRequest) { applyBillingOpen(openRequest, menuSectionState, stackState); Billing.openRequest.intValue = 0 }
                // Pop the whole stack back to the feed on its "find" tab. Used by the header
                // logo and the Feed/Search tabs.
                val backToFeed = { stack = listOf(Screen.Feed); feedTab = "find" }
                val onTab: (NavTab) -> Unit = { tab ->
                    when (tab) {
                        NavTab.Feed -> backToFeed()
                        NavTab.Search -> backToFeed()
                        // Feed is kept beneath so swiping back or popping from the clubs landing
                        // reaches the feed.
                        NavTab.Clubs -> { stack = listOf(Screen.Feed, Screen.Clubs) }   // fresh clubs area
                        // The recorder is not pushed twice when it is already the top page.
                        NavTab.Record -> if (stack.last() !is Screen.Record) stack = stack + Screen.Record()
                        // Feed is kept beneath the inbox for the same reason as clubs.
                        NavTab.Messages -> { stack = listOf(Screen.Feed, Screen.Dms) }  // fresh inbox
                        // This is an equality check, so your own profile is not pushed again while
                        // it is already the top page.
                        NavTab.Me -> if (stack.last() != Screen.ProfileOf(null)) stack = stack + Screen.ProfileOf(null)
                    }
                }
                // The inbox's header-search query.
                val messageQueryState = remember { mutableStateOf("") }
                // Status text shown as a pill over the pages.
                val titleState = remember { mutableStateOf<String?>(null) }
                var title by titleState
                // Edge-swipe state: the top page's horizontal offset, the screen revealed under
                // it, the measured width, and whether a settle animation is running (which
                // blocks further gestures).
                val dragState = remember { mutableFloatStateOf(0f) }
                var dragOffset by dragState
                val revealState = remember { mutableStateOf<Screen?>(null) }
                var revealScreen by revealState   // what rides under the page
                val pageWidthState = remember { mutableFloatStateOf(1f) }
                var pageWidth by pageWidthState
                val slidingState = remember { mutableStateOf(false) }
                var sliding by slidingState
                val scope = rememberCoroutineScope()

                // Animates the drag offset from [from] to [to], then applies [commit] and clears
                // the swipe state.
                fun runSlide(from: Float, to: Float, commit: () -> Unit) {
                    // Only one settle animation runs at a time. Gestures and new slides are
                    // ignored until the coroutine below clears the flag after commit.
                    if (sliding) return
                    sliding = true
                    scope.launch {
                        animate(from, to, animationSpec = tween(240)) { value, _ -> dragOffset = value }
                        // The stack change runs before the offset returns to 0, so the page shown
                        // at offset 0 is already the new top and the old page does not flash back
                        // into place.
                        commit()
                        dragOffset = 0f
                        revealScreen = null
                        sliding = false
                    }
                }

                // Trailing header content handed to every page's shell.
                val menuEnd: @Composable RowScope.() -> Unit = {
                    // The states are passed so they are read when the header content runs, not
                    // captured from this composition.
                    MenuEndRowContent(scope, stackState, slidingState, revealState, pageWidthState, dragState)
                }

                // Status pill effects.
                LaunchedEffect(signedIn) { showPollBanners { title = it } }
                // This runs again for every new title, and its return value becomes the next
                // title.
                LaunchedEffect(title) { title = expireTitle(title) }

                // The width is kept at least 1, like its initial value, so the drag clamp range
                // and commit threshold stay valid before and after measurement.
                Box(Modifier.fillMaxSize().clipToBounds().onSizeChanged { pageWidth = it.width.toFloat().coerceAtLeast(1f) }) {
                    // While a swipe reveals a screen, it rides beneath the top page.
                    revealScreen?.let { reveal ->
                        Box(
                            Modifier.fillMaxSize().offset {
                                // + (drag right) slides the revealed screen in from the LEFT edge;
                                // - slides it in from the right edge.
                                val start = if (dragOffset >= 0f) dragOffset - pageWidth else pageWidth + dragOffset
                                // Example with width 1000: dragOffset 300 gives start -700, so the
                                // revealed page's right edge meets the top page's left edge at
                                // x=300. dragOffset -300 gives start 700, so it comes in from the
                                // right instead.
                                IntOffset(start.toInt(), 0)
                            }
                        ) { Page(onTab, menuEnd, backToFeed, feedQueryState, feedTabState, { stack = stack + it }, stackState, titleState, messageQueryState, menuSectionState, reveal) }
                    }

                    // The top page follows the drag offset.
                    val s = stack.last()
                    // With only one page on the stack, a right swipe reveals the feed.
                    val under = stack.getOrNull(stack.size - 2) ?: Screen.Feed
                    // The stack is never left empty, because stack.last() would throw. Popping a
                    // single page leaves the feed.
                    val onPop = { stack = stack.dropLast(1).ifEmpty { listOf(Screen.Feed) } }
                    val isProfile = s is Screen.ProfileOf
                    // With no edgeSlide modifier, dragOffset stays 0 for these pages.
                    val swipeable = s !is Screen.Feed && s !is Screen.Record   // the feed and the recorder never swipe
                    // A drag follows the finger: right reveals the screen underneath, left (on a
                    // profile) reveals the Me menu. Releasing past 28% of the width commits --
                    // right pops the page, left pushes the menu -- otherwise it settles back.
                    Box(Modifier.fillMaxSize().offset { IntOffset(dragOffset.toInt(), 0) }
                        .then(if (!swipeable) Modifier else Modifier.edgeSlide(
                            onDrag = onDrag@{ dx ->
                                if (sliding) return@onDrag
                                revealScreen = if (dx >= 0f) under else Screen.Menu
                                // Non-profile pages are clamped to 0..width, so a left drag does
                                // nothing. Only a profile may go negative, down to -width, which
                                // reveals the menu.
                                dragOffset = dx.coerceIn(if (isProfile) -pageWidth else 0f, pageWidth)
                            },
                            onDragEnd = onDragEnd@{ dx ->
                                if (sliding) return@onDragEnd
                                val w = pageWidth
                                // Example: with width 1000, a release beyond 280 px in either
                                // direction commits.
                                val committed = abs(dx) > w * 0.28f
                                // A release at exactly 0 keeps whatever page the drag last
                                // revealed.
                                if (dx > 0f) revealScreen = under else if (dx < 0f) revealScreen = Screen.Menu
                                // Committed swipes ride off to the full width; others settle at 0.
                                val target = if (committed && dx > 0f) w else if (committed && isProfile) -w else 0f
                                // The slide starts from the current offset, so the page continues
                                // from where the finger left it.
                                runSlide(dragOffset, target) {
                                    if (committed && dx > 0f) {
                                        onPop()
                                    } else if (committed && isProfile && dx < 0f) {
                                        // The menu is pushed only when the release was a committed
                                        // left drag on a profile. A committed right drag was
                                        // already handled as a pop above.
                                        stack = stack + Screen.Menu
                                    }
                                }
                            },
                            rootClosable = isProfile || s is Screen.Menu || s is Screen.People, onlyRight = !isProfile,
                        )),
                    ) {
                        // This is the same page content as the revealed one, but for the top
                        // entry.
                        Page(onTab, menuEnd, backToFeed, feedQueryState, feedTabState, { stack = stack + it }, stackState, titleState, messageQueryState, menuSectionState, s)
                    }
                    title?.let { text ->
                        Text(
                            text, color = Brand.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.align(Alignment.TopCenter).padding(start = 24.dp, top = headerHeight + 28.dp, end = 24.dp)
                                .clip(RoundedCornerShape(999.dp)).background(Brand.surface2).padding(horizontal = 14.dp, vertical = 8.dp),
                        )
                    }
                }
            }
        }
    }

    /** Render one stack page (the top page and, mid-drag, the one revealed under it). Every
     *  page except the Record screen lives inside [StudioShell]; Record renders bare. */
    @Composable
    private fun Page(
        onTab: (NavTab) -> Unit, menuEnd: @Composable RowScope.() -> Unit, backToFeed: () -> Unit, feedQueryState: MutableState<String>, feedTabState: MutableState<String>, push: (Screen) -> Unit, stackState: MutableState<List<Screen>>,
        titleState: MutableState<String?>, messageQueryState: MutableState<String>, menuSectionState: MutableState<String>, s: Screen,
    ) {
        // These delegates write through to the root's state, so the top page and the revealed page
        // share the same values.
        var feedQuery by feedQueryState
        var feedTab by feedTabState
        var stack by stackState
        var title by titleState
        var messageQuery by messageQueryState
        var menuSection by menuSectionState
        when (s) {
            Screen.Feed -> StudioShell(
                NavTab.Feed, onTab, contextBar = { FeedHeader(feedTab) { feedTab = it } }, menuEnd = menuEnd,
                onLogoTap = backToFeed, search = HeaderSearchSpec(feedQuery, "Search") { feedQuery = it },
                edgeGuard = true,
            ) { insets ->
                // A header query of 2+ characters shows question results in place of the feed
                // stream; clearing it returns to the stream.
                if (feedQuery.trim().length >= 2)
                    // Only 2 or more non-blank characters switch to question results. Shorter
                    // queries keep the normal stream.
                    QuestionFeed(feedQuery, feedTab == "circle", { push(Screen.ProfileOf(it)) },
                        { push(Screen.Record(it.id)) }, insets, { push(Screen.Record()) })
                else
                    FeedScreen(if (feedTab == "circle") "following" else "forYou", { push(Screen.ProfileOf(it)) }, { push(Screen.Record(it.id)) }, insets, { push(Screen.Record()) })
            }
            is Screen.Record -> {
                // Recording on top of a DM thread sends the video as a reply into that thread.
                val replyThread = stack.getOrNull(stack.size - 2) as? Screen.DmThread
                // This is null unless the page just beneath the recorder is a DM thread, so
                // RecordScreen gets no send hook elsewhere.
                val sendVideo: ((java.io.File, Double, (String?) -> Unit) -> Unit)? =
                    replyThread?.let { t ->
                        { f, d, done ->
                            sendSanityVideo(t.thread.username, f, d, t.replyTo) { error ->
                                if (error == null) {
                                    // A null result pops the recorder back to the thread, and a
                                    // non-null result stays and shows as the status pill. done is
                                    // called in both cases.
                                    stack = stack.dropLast(1).ifEmpty { listOf(Screen.Feed) }
                                } else {
                                    title = error
                                }
                                done(error)
                            }
                        }
                    }
                // A club recording lands in that club with Feed and Clubs beneath it. Any other
                // recording lands on your own profile.
                RecordScreen(onTab, onBack = { stack = stack.dropLast(1).ifEmpty { listOf(Screen.Feed) } },
                    onDone = { stack = if (s.clubId != null) listOf(Screen.Feed, Screen.Clubs, Screen.Club(s.clubId)) else listOf(Screen.Feed, Screen.ProfileOf(null)) },
                    relatedToPostId = s.relatedToPostId, clubId = s.clubId, onAbandon = backToFeed, sendVideo = sendVideo)
            }
            // Your own profile sits under the Me tab; another user's under Feed.
            is Screen.ProfileOf -> {
                // The state is keyed on the username, so opening a different profile starts with
                // no bar and an empty query.
                var profileBar by remember(s.username) { mutableStateOf<(@Composable () -> Unit)?>(null) }
                var profileQuery by remember(s.username) { mutableStateOf("") }
                StudioShell(
                    if (s.username == null) NavTab.Me else NavTab.Feed, onTab,
                    contextBar = profileBar, menuEnd = menuEnd, onLogoTap = backToFeed, search = HeaderSearchSpec(profileQuery, "Search experiences", true) { profileQuery = it },
                    edgeGuard = true,
                ) { insets ->
                    ProfileScreen(s.username, insets, profileQuery,
                        { posts, i -> push(Screen.Posts(posts, i)) },
                        { u -> push(Screen.DmThread(Api.SanityThread("", u, u, null, 0L, ""))) }, { push(Screen.Record()) },
                        setHeaderBar = { profileBar = it })
                }
            }
            // The chats list, filtered by the header search.
            Screen.Dms -> StudioShell(NavTab.Messages, onTab, menuEnd = menuEnd, onLogoTap = backToFeed, search = HeaderSearchSpec(messageQuery, "Search vibes", true) { messageQuery = it }, edgeGuard = true) { insets -> SanityInbox(insets, messageQuery) { push(Screen.DmThread(it)) } }
            // One thread: the other user's pill rides the header, the thread's nav buttons the
            // shell's nav-button slot.
            is Screen.DmThread -> {
                // The header search's scope is THIS thread.
                var threadQuery by remember(s.thread.username) { mutableStateOf("") }
                // The query is keyed on the other user, so each thread starts with an empty
                // search.
                val threadSearch = HeaderSearchSpec(threadQuery, "Search this chat") { threadQuery = it }
                // The thread's nav buttons replace this thread entry with one carrying replyTo as its
                // reply target, then push Record. The recorder therefore finds that thread beneath
                // it. Back returns to the inbox if it is under this page, otherwise it rebuilds
                // Feed then Dms.
                StudioShell(
                    NavTab.Messages, onTab,
                    contextBar = { PersonPill(s.thread.avatarUrl, s.thread.displayName.ifBlank { s.thread.username }, s.thread.username, "", "", true, { push(Screen.ProfileOf(s.thread.username)) }, Modifier.widthIn(max = 150.dp)) },
                    menuEnd = menuEnd, onLogoTap = backToFeed, search = threadSearch,
                    navButtons = { DmNavButtons(s.thread.username) { replyTo -> stack = (stack.dropLast(1) + Screen.DmThread(s.thread, replyTo) + Screen.Record()) } },
                    onBack = { stack = if (stack.getOrNull(stack.size - 2) == Screen.Dms) stack.dropLast(1) else listOf(Screen.Feed, Screen.Dms) },
                    edgeGuard = true,
                ) { insets ->
                    // Tapping a user opens their profile; your own opens as the Me profile.
                    CompositionLocalProvider(LocalOpenProfile provides { person -> push(Screen.ProfileOf(if (Session.isMe(person)) null else person)) }) {
                        SanityThreadScreen(s.thread, insets, threadQuery)
                    }
                }
            }
            is Screen.Posts -> {
                StudioShell(NavTab.Feed, onTab, menuEnd = menuEnd, onLogoTap = backToFeed, edgeGuard = true) { insets ->
                    // Posts opened from a club get a back action that pops back to it.
                    val back = if (s.fromClub) { { stack = stack.dropLast(1).ifEmpty { listOf(Screen.Feed) } } } else null
                    // Posts not opened from a club provide a null back action.
                    CompositionLocalProvider(LocalPostBack provides back) {
                        FeedPageContent(s, insets, push)()
                    }
                }
            }
            // The clubs landing: its header search filters the directory.
            Screen.Clubs -> {
                var clubsBar by remember { mutableStateOf<(@Composable () -> Unit)?>(null) }
                var clubsQuery by remember { mutableStateOf("") }
                StudioShell(NavTab.Clubs, onTab, contextBar = clubsBar, menuEnd = menuEnd, onLogoTap = backToFeed,
                    search = HeaderSearchSpec(clubsQuery, "Search clubs", onValue = { clubsQuery = it }), edgeGuard = true) { _ ->
                    ClubsHome(clubsQuery, setHeaderBar = { clubsBar = it }, onOpen = { id, flag -> push(Screen.Club(id, flag)) })
                }
            }
            is Screen.Club -> {
                // The state is keyed on the club id, so each club starts with its own empty bar
                // and query.
                var clubBar by remember(s.id) { mutableStateOf<(@Composable () -> Unit)?>(null) }
                var clubQuery by remember(s.id) { mutableStateOf("") }
                StudioShell(
                    NavTab.Clubs, onTab, contextBar = clubBar, menuEnd = menuEnd, onLogoTap = backToFeed,
                    search = HeaderSearchSpec(clubQuery, "Search this club") { clubQuery = it },
                    navButtons = { ClubNavButtons(s.id) { push(Screen.Record(clubId = s.id)) } },
                    // Back closes the club settings sheet first; otherwise it pops to the clubs
                    // landing, or rebuilds it when the club was opened directly.
                    onBack = {
                        val close = ClubSettingsNav.close
                        if (close != null) close()
                        else stack = if (stack.getOrNull(stack.size - 2) == Screen.Clubs) stack.dropLast(1)
                                     else listOf(Screen.Feed, Screen.Clubs)
                    },
                    edgeGuard = true,
                ) { _ -> CompositionLocalProvider(LocalOpenProfile provides { person -> push(Screen.ProfileOf(if (Session.isMe(person)) null else person)) }) { clubContent(s, { clubBar = it }, clubQuery, push, stackState) } }
            }
            // The Me menu: its header switches the open section.
            Screen.Menu -> {
                var menuBar by remember { mutableStateOf<(@Composable () -> Unit)?>(null) }
                StudioShell(
                    NavTab.Me, onTab,
                    contextBar = { MenuHeader(menuSection) { menuSection = it } },
                    menuEnd = menuEnd, onLogoTap = backToFeed, edgeGuard = true,
                ) { _ -> MenuScreen(menuSection, { menuSection = it }, onOpenPeople = { tab -> push(Screen.People(tab)) }) }
            }
            // Opened from the Me menu.
            is Screen.People -> StudioShell(NavTab.Me, onTab, menuEnd = menuEnd, onLogoTap = backToFeed, edgeGuard = true) { _ -> PeopleScreen(s.tab) { push(Screen.ProfileOf(it)) } }
        }
    }
}
