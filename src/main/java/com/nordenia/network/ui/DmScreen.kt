/*
 * Runs the direct-message screens: a searchable inbox, a thread view that lists messages followed
 * by uploads still in the outbox, a message card with a context menu, and a pair of nav buttons
 * that record voice notes or start a video. The thread screen and the nav buttons coordinate
 * through DmReply maps keyed by the lowercased username: map holds the message being replied to,
 * voice holds the active recorder and its output file, and mic holds the thread screen's
 * permission launcher. Every send goes through MediaSends.sendDm. The thread screen then follows
 * MediaSends.items and MediaSends.finished to show pending bubbles and to reload once a send
 * completes.
 */
package com.nordenia.network.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.nordenia.network.data.Api
import com.nordenia.network.data.MediaSends
import com.nordenia.network.data.PendingSend
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Formats a 12-hour clock time with an AM/PM marker and no date, and is shared by every chat
 * timestamp.
 */
private val clock = DateTimeFormatter.ofPattern("h:mm a")

/**
 * Converts epoch milliseconds to the device's current zone before formatting, so the same instant
 * can read as a different hour on phones set to different zones.
 */
fun chatTime(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(clock)

/**
 * A controlled search pill: the text lives with the caller, and each edit, including the clear
 * button's empty string, goes back through onValue.
 */
@Composable
fun MessageSearch(value: String, placeholder: String = "Search", onValue: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 10.dp)
            .height(34.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(Brand.surface2)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Lucide("search", 14.dp, Brand.muted)
        Spacer(Modifier.width(6.dp))
        BasicTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = Brand.text, fontSize = 13.sp),
            singleLine = true,
            cursorBrush = SolidColor(Brand.accent),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(placeholder, color = Brand.muted, fontSize = 13.sp)
                inner()
            }
        )
        // The clear button appears only once there is text to clear.
        if (value.isNotEmpty()) {
            Spacer(Modifier.width(6.dp))
            Box(
                Modifier
                    .size(22.dp)
                    .tap { onValue("") },
                contentAlignment = Alignment.Center
            ) { Lucide("x", 14.dp, Brand.muted) }
        }
    }
}

/**
 * Loads the thread list once, filters it locally by the query, and lets a pull at the top of the
 * list fetch it again.
 */
@Composable
fun SanityInbox(
    insets: PaddingValues,
    query: String,
    onOpen: (Api.SanityThread) -> Unit
) {
    // Null means the first fetch has not returned yet, which keeps the loading state apart from an
    // empty inbox.
    var threads by remember { mutableStateOf<List<Api.SanityThread>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // On failure the list becomes empty rather than staying null, so the loader stops and the
    // empty state can show the error message.
    suspend fun load() {
        runCatching { Api.sanityThreads() }
            .onSuccess { threads = it; loadError = null }
            .onFailure {
                threads = emptyList()
                loadError = it.message
            }
    }

    // Keyed on Unit, so a query change never refetches; it only refilters the list already held.
    LaunchedEffect(Unit) { load() }

    val listState = rememberLazyListState()
    // Matching ignores case across display name, username and preview, and a blank query keeps
    // every thread; for example, "ann" matches a display name of "Joanne".
    val filtered = threads?.filter { t ->
        query.isBlank() ||
            t.displayName.contains(query, true) ||
            t.username.contains(query, true) ||
            t.preview.contains(query, true)
    }

    // The first lambda is true only when the list sits exactly at its top (first item, zero
    // offset); the second lambda reuses load for the reload.
    PullReload(
        { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 },
        { load() }
    ) {
    when {
        // The loader shows only while nothing has arrived and no error is recorded; after a
        // failure, filtered is an empty list, so the next branch handles it.
        filtered == null && loadError == null ->
            SanityLoader(Modifier.fillMaxSize().padding(insets))

        // A non-blank query always reads "No matches", even after a failed load; otherwise the
        // error text is used, falling back to "No vibes yet" when there is no error or the error
        // has no message.
        filtered.isNullOrEmpty() ->
            EmptyState(
                "footprints",
                if (query.isNotBlank()) "No matches" else loadError ?: "No vibes yet",
                Modifier.fillMaxSize().padding(insets).padding(bottom = navHeight)
            )

        else -> LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                start = 12.dp, top = headerHeight + 8.dp, end = 12.dp, bottom = navHeight
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows are keyed by thread id so they keep their identity when a reload reorders the
            // list.
            items(filtered, key = { it.id }) { t ->
                SanityInboxItem(filtered, onOpen).SanityInboxRow(t, onOpen)
            }
        }
    }
    }
}

/**
 * Shows one conversation: it resolves the conversation id, loads messages, lists search matches
 * followed by outbox uploads, and manages the reply bar and a voice note started from the nav
 * buttons.
 */
@Composable
fun SanityThreadScreen(
    thread: Api.SanityThread,
    insets: PaddingValues,
    search: String = "",
    onBack: () -> Unit = {},
    onVideo: (replyTo: String?) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Reset whenever the thread id or username changes, as the messages are. Blank means the
    // conversation is not known yet.
    var conversationId by remember(thread.id, thread.username) { mutableStateOf(thread.id) }
    // Cleared under the same keys as conversationId, so switching threads never shows another
    // thread's messages.
    var messages by remember(thread.id, thread.username) { mutableStateOf(emptyList<Api.SanityMessage>()) }
    // Kept as a State object so SanityVideoAction can write errors into the same slot this screen
    // displays.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The lowercased handle is the key used by DmNavButtons and sendSanityVideo, so all three
    // reach the same DmReply entries.
    val replyKey = thread.username.lowercase()
    val replyTo = DmReply.map[replyKey]
    var recording by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var voiceElapsed by remember { mutableIntStateOf(0) }
    var holding by remember { mutableStateOf(false) }
    var previewVoice by remember { mutableStateOf<Pair<File, Double>?>(null) }
    // Starts as true when the id is blank, because then there is nothing to fetch yet; it is keyed
    // on the username alone.
    var loaded by remember(thread.username) { mutableStateOf(conversationId.isBlank()) }
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var outFile by remember { mutableStateOf<File?>(null) }

    // A blank id marks the screen loaded without fetching, so the empty state replaces the loader.
    // Otherwise the fetch runs on the screen's scope, and both outcomes set loaded; a failure
    // leaves the earlier messages in place and only records the error.
    fun reload(id: String = conversationId) {
        if (id.isBlank()) {
            loaded = true
            return
        }
        scope.launch {
            runCatching { Api.sanityMessages(id) }
                .onSuccess { messages = it; loaded = true }
                .onFailure { error = it.message; loaded = true }
        }
    }

    // Passing null drops the reply entry for this handle; anything else replaces it, and replyTo
    // picks up the change on the next composition.
    fun setReply(message: Api.SanityMessage?) {
        if (message == null) DmReply.map.remove(replyKey) else DmReply.map[replyKey] = message
    }

    // Attaches the current reply target's id to the send and then clears the reply.
    fun sendFile(file: File, kind: String, mimeType: String, seconds: Double) {
        MediaSends.sendDm(thread.username, file, kind, mimeType, seconds, replyTo?.id)
        setReply(null)
    }

    // Captures the recorder, the file and a duration of at least one second before any state is
    // reset; for example, stopping at 0 elapsed seconds sends 1.0. A failing stop() is swallowed
    // here, so the file still goes on to be sent or kept.
    fun stopVoice(sendIt: Boolean) {
        val r = recorder
        val file = outFile
        val seconds = voiceElapsed.coerceAtLeast(1).toDouble()
        runCatching { r?.stop() }
        r?.release()
        recorder = null
        outFile = null
        // Removing the shared entry is what tells DmNavButtons to reset its own recording state.
        DmReply.voice.remove(replyKey)
        recording = false
        sending = false
        voiceElapsed = 0
        // With sendIt and a file, the note is sent as voice; with a file but no send, it is kept
        // as a preview; with no file, nothing happens.
        when {
            sendIt && file != null -> sendFile(file, "voice", "audio/mp4", seconds)
            file != null -> previewVoice = file to seconds
            else -> {}
        }
    }

    // Resolve the conversation id from the inbox when only the handle is known.
    LaunchedEffect(thread.username) {
        // A known id loads directly; the inbox lookup below runs only for threads opened by handle
        // alone.
        if (conversationId.isNotBlank()) {
            reload(conversationId)
            return@LaunchedEffect
        }
        // The handle is matched ignoring case. If no thread matches or the fetch fails, the id
        // stays blank and loaded stays true, so the empty state shows.
        runCatching { Api.sanityThreads() }.onSuccess { inbox ->
            inbox.firstOrNull { it.username.equals(thread.username, ignoreCase = true) }?.let {
                conversationId = it.id
                reload(it.id)
            }
        }
    }

    // A denial is reported on this screen's error line.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (!granted) error = "Microphone access is needed for a voice note." }
    // Publishes this launcher under the handle so the nav buttons request the microphone through
    // it, and a denial then surfaces here. On dispose, the shared recorder is stopped and released
    // and both entries are removed.
    DisposableEffect(Unit) {
        DmReply.mic[replyKey] = micPermission
        onDispose {
            recorder?.let { runCatching { it.stop() }; runCatching { it.release() } }
            DmReply.voice.remove(replyKey)
            DmReply.mic.remove(replyKey)
        }
    }

    // The nav buttons record this thread's voice note; the screen holds the same recorder and file.
    val navVoice = DmReply.voice[replyKey]
    // Mirrors the nav buttons' recording: when an entry appears, this screen holds the same
    // recorder and file and starts its own counter from zero; when the entry goes, recording turns
    // off.
    LaunchedEffect(navVoice) {
        recorder = navVoice?.first
        outFile = navVoice?.second
        voiceElapsed = 0
        recording = navVoice != null
    }

    // Uploads still in the outbox for this conversation.
    val target = MediaSends.dmTarget(thread.username)
    // Only outbox items whose target equals this handle's dm target count as this thread's
    // uploads.
    val pendingMedia = MediaSends.items
        .collectAsState().value
        .filter { it.target == target }

    // When a background send finishes, adopt its conversation id and repaint.
    val sent = MediaSends.finished.collectAsState().value
    // Runs each time the finished counter changes, and zero means no send has completed yet. An id
    // reported for the target is adopted only while this screen has none, so a thread opened by
    // handle can begin loading.
    LaunchedEffect(sent) {
        if (sent == 0) return@LaunchedEffect
        MediaSends.conversation(target)?.let { id ->
            if (conversationId.isBlank()) conversationId = id
        }
        reload(conversationId)
    }

    // Counts recording seconds and sends the note once it reaches an hour.
    LaunchedEffect(recording, sending) {
        // Restarts whenever recording or sending changes. At 3600 counted seconds, stopVoice(true)
        // sends the note with a duration of 3600.0.
        if (!recording || sending) return@LaunchedEffect
        while (true) {
            delay(1_000)
            voiceElapsed += 1
            if (voiceElapsed >= 3600) {
                stopVoice(true)
                return@LaunchedEffect
            }
        }
    }

    // The query is trimmed and lowercased, then matched against sender name, sender username and
    // transcript, with a missing transcript read as empty; for example, " Ann " searches for
    // "ann".
    val threadMatches = search.trim().lowercase().let { q ->
        if (q.isBlank()) messages else messages.filter { m ->
            m.senderName.lowercase().contains(q) ||
                m.senderUsername.lowercase().contains(q) ||
                (m.transcript ?: "").lowercase().contains(q)
        }
    }

    // Keep the newest item in view as the thread or its outbox grows.
    val threadListState = rememberLazyListState()
    // The last index counts the shown messages (the search matches) first and then uploads, as
    // laid out below. For example, 5 matches and 2 uploads scroll to index 6.
    LaunchedEffect(pendingMedia.size, threadMatches.size) {
        scrollToLastItem(threadMatches.size + pendingMedia.size, threadListState)
    }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Branch order matters: the loader comes first, and the empty state requires no
            // messages and no uploads. During a search with zero matches, "No matches" replaces
            // the whole list, uploads included.
            when {
                !loaded -> SanityLoader(Modifier.fillMaxSize())
                messages.isEmpty() && pendingMedia.isEmpty() ->
                    EmptyState("footprints", "No vibes yet", Modifier.fillMaxSize())
                search.isNotBlank() && threadMatches.isEmpty() ->
                    EmptyState("search", "No matches", Modifier.fillMaxSize())
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    state = threadListState,
                    contentPadding = PaddingValues(
                        start = 12.dp, top = headerHeight + 8.dp, end = 12.dp,
                        // Without a reply bar the list also clears the nav.
                        bottom = if (replyTo != null) 16.dp else navHeight + 16.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // A card counts as quoted when its id equals the reply target's id, and
                    // swiping it makes it the reply target.
                    items(threadMatches, key = { it.id }) { m ->
                        SanityCard(
                            m,
                            conversationId,
                            m.id == replyTo?.id,
                            { setReply(m) },
                            SanityVideoAction(m, scope, context, errorState),
                            {
                                scope.launch {
                                    // The message is removed from the local list only after the
                                    // server delete succeeds; a failure leaves it in place and
                                    // shows the error.
                                    runCatching { Api.deleteSanityMessage(m.id) }
                                        .onSuccess { messages = messages.filterNot { it.id == m.id } }
                                        .onFailure { error = it.message }
                                }
                            }
                        )
                    }
                    // Uploads still in flight for this conversation.
                    items(pendingMedia, key = { it.id }) { p ->
                        PendingMediaBubble(p)
                    }
                }
            }
        }
        error?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = Brand.accent,
                fontSize = 12.sp
            )
        }
        // The reply bar's close button clears the stored reply for this handle.
        if (replyTo != null) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Replying",
                    modifier = Modifier.weight(1f),
                    color = Brand.text,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(Brand.surface2)
                        .tap { setReply(null) },
                    contentAlignment = Alignment.Center
                ) { Lucide("x", 14.dp, Brand.text) }
            }
        }
        // With the reply bar showing, the list keeps only 16 dp of bottom padding, so this spacer
        // reserves the nav height below the bar instead.
        if (replyTo != null) {
            Spacer(Modifier.height(navHeight + 8.dp))
        }
    }
}

/**
 * Renders one message as either a video or a voice bubble inside a swipe-to-reply wrapper, with a
 * menu whose entries depend on kind, ownership and transcript state.
 */
@Composable
internal fun SanityCard(
    message: Api.SanityMessage,
    conversationId: String,
    quoted: Boolean,
    onReply: () -> Unit,
    onPost: () -> Unit,
    onDelete: () -> Unit
) {
    val haptics = rememberHaptics()
    var menuOpen by remember(message.id) { mutableStateOf(false) }
    val sender = if (message.mine) {
        meSender()
    } else {
        ChatSender(message.senderName, message.senderUsername, message.senderAvatar)
    }
    // Plays a haptic and opens the menu, and is passed to either bubble as its menu action.
    val openMenu = {
        haptics.long()
        menuOpen = true
    }
    val clipboard = LocalClipboardManager.current
    // Local transcript text wins; otherwise the card shows the job status.
    val liveTranscript = MediaTranscripts.shown(message.id, message.transcript)
    // The "Replying" lead is built only for the card that is the current reply target.
    val lead: (@Composable ColumnScope.() -> Unit)? = if (quoted) {
        { Text("Replying", color = Brand.muted, fontSize = 11.sp) }
    } else null
    SwipeReply(onReply) {
        // Only the kind "video" gets the video bubble; every other kind is drawn as voice.
        if (message.kind == "video") {
            ChatVideo(
                sender,
                chatTime(message.createdAt),
                message.url,
                null,
                openMenu,
                lead,
                message.mine,
                MediaTranscripts.text[message.id]
            )
        } else {
            ChatVoice(
                sender,
                chatTime(message.createdAt),
                message.url,
                message.durationSec,
                liveTranscript
                    ?: when (message.transcriptStatus) {
                        "pending", "processing", "running" -> "Transcribing..."
                        "failed" -> "No transcript"
                        else -> null
                    },
                openMenu,
                lead,
                message.mine
            )
        }
    }
    if (menuOpen) {
        // Locally held text wins over the message's own transcript, and blank text counts as none.
        val transcriptText = (MediaTranscripts.text[message.id] ?: message.transcript)?.takeIf { it.isNotBlank() }
        val title = if (message.kind == "video") "Video" else "Voice note"
        // Transcribe is offered only for a voice note that has no text, has no request in progress
        // and belongs to a known conversation.
        val canTranscribe = message.kind == "voice" &&
            transcriptText == null &&
            MediaTranscripts.busy[message.id] != true &&
            conversationId.isNotBlank()
        val items = buildList {
            if (canTranscribe) {
                add(
                    MenuItem(
                        "transcribe",
                        "Transcribe",
                        "file-text",
                        onClick = {
                            MediaTranscripts.request(
                                message.id,
                                { SanityVoiceTranscription(conversationId, message).invoke() },
                                { SanityTranscriptLookup(conversationId, message).invoke() }
                            )
                        }
                    )
                )
            }
            // Copying is offered only when there is non-blank text to copy.
            if (transcriptText != null) add(
                MenuItem(
                    "copy",
                    "Copy transcript",
                    "copy",
                    onClick = { clipboard.setText(AnnotatedString(transcriptText)) }
                )
            )
            // Sharing goes through onPost and is offered for videos only.
            if (message.kind == "video") add(
                MenuItem(
                    "post",
                    "Share experience",
                    "hand-heart",
                    onClick = { onPost() }
                )
            )
            // Delete is offered only on the user's own messages.
            if (message.mine) add(
                MenuItem("delete", "Delete", "trash-2", true, { onDelete() })
            )
        }
        // Closing the menu only resets menuOpen; each item's action runs through its own onClick.
        StudioContextMenu(title, items, { menuOpen = false })
    }
}

/** Queues a Sanity video on the media outbox and reports completion. */
fun sendSanityVideo(
    username: String,
    file: File,
    seconds: Double,
    replyTo: String?,
    onDone: (String?) -> Unit
) {
    // The reply id is passed in by the caller rather than read from DmReply here.
    MediaSends.sendDm(username, file, "video", "video/mp4", seconds, replyTo)
    // The reply is cleared once the send is queued, under the key the thread screen uses.
    DmReply.map.remove(username.lowercase())
    // onDone receives null as soon as sendDm returns.
    onDone(null)
}

/** An outbox job shown in the thread, with retry and dismiss. */
@Composable
fun PendingMediaBubble(p: PendingSend) {
    // Retry and dismiss act on the outbox job by its id.
    ChatPending(meSender(), p.kind, p.progress, p.failed, { MediaSends.retry(p.id) }, { MediaSends.dismiss(p.id) })
}

/**
 * Draws the video and voice pill. A voice tap either starts a recording and publishes it in
 * DmReply.voice, or stops one and sends it with the current reply id.
 */
@Composable
fun DmNavButtons(username: String, onVideo: (String?) -> Unit) {
    val context = LocalContext.current
    val haptics = rememberHaptics()
    // Must match the thread screen's replyKey so both sides reach the same DmReply entries.
    val normalized = username.lowercase()
    var recording by remember { mutableStateOf(false) }
    var elapsed by remember { mutableIntStateOf(0) }
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var outFile by remember { mutableStateOf<File?>(null) }
    // A fallback used only when no thread screen has registered its launcher; its result is
    // ignored.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    // Release the recorder if the composable leaves mid-recording.
    DisposableEffect(Unit) {
        onDispose {
            recorder?.let { runCatching { it.stop() }; runCatching { it.release() } }
        }
    }
    // The thread screen sends a note that runs for an hour; the buttons then stop recording too.
    LaunchedEffect(DmReply.voice[normalized]) {
        // Resets state without releasing the recorder: the stop that removed the entry is expected
        // to have released it already.
        if (DmReply.voice[normalized] == null) { recorder = null; recording = false; elapsed = 0 }
    }
    // Counts recording seconds; stops counting after an hour.
    LaunchedEffect(recording) {
        if (!recording) return@LaunchedEffect
        while (true) {
            delay(1_000)
            elapsed += 1
            // The counter stops at 3600 seconds, when the thread screen stops and sends the note.
            if (elapsed >= 3600) return@LaunchedEffect
        }
    }

    val accent = Brand.accent
    // In the dark theme the light half of the pill uses surface2 instead of white.
    val white = if (Brand.dark) Brand.surface2 else Color.White

    Row(
        Modifier
            .fillMaxWidth()
            .height(42.dp)
            .clip(CircleShape)
            .background(accent)
            .padding(horizontal = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .height(36.dp)
                .clip(CircleShape)
                .background(white)
                .tap {
                    // Video is ignored while recording, and it starts with the current reply
                    // target's id.
                    if (!recording) {
                        haptics.tick()
                        onVideo(DmReply.map[normalized]?.id)
                    }
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Lucide("video", 15.dp, accent)
            Spacer(Modifier.width(4.dp))
            Text("Video", color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .height(36.dp)
                .clip(CircleShape)
                .background(if (recording) RecordRed else white)
                .tap {
                    haptics.tick()
                    if (recording) {
                        val r = recorder
                        val file = outFile
                        // The duration is at least one second; for example, a tap after 0 elapsed
                        // seconds sends 1.0.
                        val seconds = elapsed.coerceAtLeast(1).toDouble()
                        // stop() throws when almost no audio was captured; that file is not sent.
                        val stopped = runCatching { r?.stop() }.isSuccess
                        r?.release()
                        recorder = null
                        recording = false
                        elapsed = 0
                        DmReply.voice.remove(normalized)
                        // The note is sent only when a file exists and stop() succeeded, and the
                        // reply is cleared only after such a send.
                        if (file != null && stopped) {
                            MediaSends.sendDm(
                                username,
                                file,
                                "voice",
                                "audio/mp4",
                                seconds,
                                DmReply.map[normalized]?.id
                            )
                            DmReply.map.remove(normalized)
                        }
                    } else {
                        // Without the permission, the thread screen's launcher is used when it is
                        // registered, otherwise this one, and nothing is recorded on this tap.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            (DmReply.mic[normalized] ?: micPermission).launch(Manifest.permission.RECORD_AUDIO)
                            return@tap
                        }
                        // Each note gets its own file in the app cache, named by the current time
                        // in milliseconds.
                        val f = File(context.cacheDir, "sanity-voice-${System.currentTimeMillis()}.m4a")
                        // From API 31 the recorder is built with a context; older versions use the
                        // deprecated no-argument constructor.
                        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
                        // MediaRecorder requires this order: source, format, encoder, output file,
                        // prepare, start. Any failure releases the recorder and leaves the state
                        // untouched, so the button stays idle.
                        try {
                            r.setAudioSource(MediaRecorder.AudioSource.MIC)
                            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                            r.setOutputFile(f.absolutePath)
                            r.prepare()
                            r.start()
                            recorder = r
                            outFile = f
                            elapsed = 0
                            recording = true
                            // Publishing the pair lets the thread screen adopt the same recorder
                            // and run its one-hour limit.
                            DmReply.voice[normalized] = r to f
                        } catch (_: Throwable) {
                            r.release()
                        }
                    }
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Lucide("mic", 15.dp, if (recording) Color.White else accent)
            Spacer(Modifier.width(4.dp))
            Text(
                if (recording) "%d:%02d".format(elapsed / 60, elapsed % 60) else "Voice",
                color = if (recording) Color.White else accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}
