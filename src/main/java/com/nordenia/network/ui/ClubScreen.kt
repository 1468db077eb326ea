/*
 * Shows one club and records voice clips into it. ClubScreen keeps the club, its items, drafts and
 * flags in holders keyed on the club id. It fills them through loadClub whenever the id changes or
 * a voice or video send finishes. From those holders it picks one of three views: a loader or
 * error, a settings list for editing or for people who have not joined, or the item body laid out
 * under the header. A picked banner image goes to uploadPickedBanner with the same holders.
 * ClubNavButtons drives a MediaRecorder into a cache file and hands the finished file and its
 * length to MediaSends.sendClubVoice.
 */
package com.nordenia.network.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.nordenia.network.data.Api
import com.nordenia.network.data.ClubBannerStore
import com.nordenia.network.data.MediaSends
import com.nordenia.network.data.Post
import com.nordenia.network.data.Uploads
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One club: its voice clips and videos in time order, searched by [query]; or its settings (the
 * banner, Info / Members, and for the owner the title and description), which open at once when
 * [settings] is set and always show to people who haven't joined.
 */
@Composable
fun ClubScreen(
    id: String,
    settings: Boolean,
    query: String,
    onBarSet: (@Composable () -> Unit) -> Unit,
    onOpenThread: (List<Post>, Int) -> Unit,
    onRecord: () -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    ClubBannerStore.init(ctx)
    val haptic = rememberHaptics()
    val scope = rememberCoroutineScope()
    // Every holder is keyed on id, so opening a different club starts from a blank club, empty
    // items and no error rather than showing the last club's data.
    val club = remember(id) { mutableStateOf<Api.Club?>(null) }
    val title = remember(id) { mutableStateOf("") }
    val about = remember(id) { mutableStateOf("") }
    val posts = remember(id) { mutableStateOf<List<Post>>(emptyList()) }
    val voices = remember(id) { mutableStateOf<List<Api.ClubVoice>>(emptyList()) }
    val itemsReady = remember(id) { mutableStateOf(false) }
    val error = remember(id) { mutableStateOf<String?>(null) }
    // Seeded from settings only when the holder is created for this id; a later change of settings
    // alone does not reopen or close the settings.
    val editing = remember(id) { mutableStateOf(settings) }
    val bannerBusy = remember(id) { mutableStateOf(false) }
    val bannerTick = remember(id) { mutableIntStateOf(0) }
    val infoTab = remember(id) { mutableStateOf("info") }
    val mediaMenu = remember(id) { mutableStateOf<ClubCell?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A cancelled pick gives a null uri and changes nothing; busy is raised before the
            // coroutine starts, so the banner shows busy from the same frame.
            setBannerBusy(bannerBusy, true)
            scope.launch { uploadPickedBanner(ctx, uri, id, error, club, title, about, posts, voices, itemsReady, bannerBusy) }
        }
    }

    // Loads again whenever a voice clip or a video sent from here has landed.
    val sent = MediaSends.finished.collectAsState().value
    val uploaded = Uploads.finished.collectAsState().value
    // A change of any key cancels a load still running and starts a fresh one, so a late reply for
    // the previous club is not written.
    LaunchedEffect(id, sent, uploaded) { loadClub(id, club, title, about, posts, voices, itemsReady, error) }

    // While the settings are open, the root's Back and the system Back close them first.
    DisposableEffect(editing.value) {
        // Keyed on editing.value, so each flip first disposes (clearing close) and then sets close
        // again only when the settings are open.
        ClubSettingsNav.close = if (editing.value) { { setClubEditing(editing, false) } } else null
        onDispose { ClubSettingsNav.close = null }
    }
    // Enabled only while editing, so otherwise Back falls through to whatever handles it outside
    // this screen.
    BackHandler(editing.value) { setClubEditing(editing, false) }

    val c = club.value
    // The tick is read here, so a banner reset recomposes with the banner gone.
    val tick = clubBannerTick(bannerTick)
    // The shown banner is looked up again only when the club object or the tick changes, not on
    // every recomposition.
    val banner = remember(c, tick) { c?.let { ClubBannerStore.shown(it) } }
    LaunchedEffect(c, banner) {
        // Nothing is set on the bar until the club has loaded; a new club or banner sets the bar
        // again.
        if (c != null) onBarSet { ClubBannerPill(haptic, editing, banner, c.title)() }
    }

    // A blank needle keeps everything; matching ignores case, so "  anna " matches the author name
    // "Joanna".
    val needle = query.trim()
    // A clip also matches on the text MediaTranscripts.shown returns for it, taken as empty when
    // that is null.
    val shownVoices = voices.value.filter { v ->
        needle.isBlank() || v.authorName.contains(needle, true) || v.authorUsername.orEmpty().contains(needle, true) ||
            MediaTranscripts.shown(v.id, v.transcript).orEmpty().contains(needle, true)
    }
    // Posts match on caption, display name or username.
    val shownPosts = posts.value.filter { p ->
        needle.isBlank() || p.caption.contains(needle, true) || p.author.displayName.contains(needle, true) ||
            p.author.username.contains(needle, true)
    }
    // Only pending uploads and sends aimed at this club are passed on to the body.
    val clubUploads = Uploads.items.collectAsState().value.filter { it.clubId == id }
    val clubSends = MediaSends.items.collectAsState().value.filter { it.target == MediaSends.clubTarget(id) }

    when {
        c == null -> {
            val failed = error.value
            // With no club, the loader shows until a load fails; then the failure message and a
            // Back chip replace it.
            if (failed == null) SanityLoader(Modifier.fillMaxSize())
            else Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                EmptyState("tent-tree", failed)
                Spacer(Modifier.height(14.dp))
                Row(Modifier.height(34.dp).clip(CircleShape).background(Brand.surface2).padding(3.dp)) {
                    ClubChip("arrow-left", "Back", false, onBack)
                }
            }
        }
        // People who have not joined never reach the item body, whatever editing holds.
        editing.value || !c.member -> {
            // The gateway lists no members, so these are the owner and everyone who posted here.
            val people = (listOfNotNull(c.ownerUsername?.let { ChatSender(c.ownerName ?: it, it, c.ownerAvatar) }) +
                voices.value.map { ChatSender(it.authorName, it.authorUsername, it.authorAvatar) } +
                posts.value.map { ChatSender(it.author.displayName, it.author.username, it.author.avatarUrl) })
                .distinctBy { (it.username ?: it.name).lowercase() }
            // In the people list above, the owner comes first, so on a duplicate the owner's entry
            // wins; the key is the lowercased username, or the name when there is none, so "mia"
            // and "MIA" collapse into one row.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, top = headerHeight + 8.dp, end = 12.dp, bottom = navHeight + 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { ClubBannerItem(banner, c, id, pick, title, bannerBusy, bannerTick)(this) }
                item { ClubInfoTabs(haptic, infoTab) }
                if (infoTab.value == "members") {
                    // The count line appears only when the club reports a member count; rows get
                    // the owner's username lowercased for comparison.
                    c.memberCount?.let { n -> item { Text("$n members", color = Brand.muted, fontSize = 12.sp) } }
                    items(people.size) { i -> MemberRowItem(people, c.ownerUsername?.lowercase())(this, i) }
                } else if (c.owner) {
                    // Only the owner gets editable title and description drafts, which loadClub
                    // seeded from the saved values.
                    item { ClubTitleFieldItem(title)(this) }
                    item { ClubAboutFieldItem(about)(this) }
                    item {
                        Row(Modifier.height(34.dp).clip(CircleShape).background(Brand.surface2).padding(3.dp)) {
                            ClubChip("check", "Save", true) {
                                // Saving runs in the screen's scope with the same holders loadClub
                                // fills, so it can update the shown club and items.
                                scope.launch { ClubSaveAction(id, title, about, editing, club, posts, voices, itemsReady, error).run() }
                            }
                        }
                    }
                } else {
                    // Other members and outsiders get a read-only title, and the description only
                    // when it is not blank.
                    item { Text(c.title, color = Brand.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }
                    if (c.description.isNotBlank()) item { Text(c.description, color = Brand.muted, fontSize = 14.sp) }
                }
                item {
                    // Members close the settings with Done; others get Join, which receives the
                    // holders it needs to reload the club as a member.
                    if (c.member) DoneButtonItem(haptic, editing)(this)
                    else JoinButtonItem(scope, id, editing, club, title, about, posts, voices, itemsReady, error)(this)
                }
                // The error shows as the last row of the settings list.
                error.value?.let { item { Text(it, color = Brand.accent, fontSize = 12.sp) } }
            }
        }
        else -> Box(Modifier.fillMaxSize()) {
            SubcomposeLayout(Modifier.fillMaxSize()) { constraints ->
                val topPx = (headerHeight + 8.dp).roundToPx()
                // The body is measured with the full constraints and every piece is placed at the
                // origin, filling the screen; topPx passes the header's height plus 8 dp in
                // pixels.
                val body = subcompose(Unit) {
                    ClubBody(
                        shownVoices, shownPosts, c, this, topPx, clubUploads, clubSends, needle, haptic, mediaMenu, ctx,
                        itemsReady, id, onOpenThread, onRecord,
                    )
                }.map { it.measure(constraints) }
                layout(constraints.maxWidth, constraints.maxHeight) { body.forEach { it.place(0, 0) } }
            }
            // Here the error floats as a pill over the body, just above the nav bar.
            error.value?.let {
                Text(
                    it, color = Brand.accent, fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = navHeight + 8.dp)
                        .clip(RoundedCornerShape(999.dp)).background(Brand.surface2).padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/**
 * The club page's nav buttons: Video records a video into the club; Voice records a voice clip
 * and a second tap sends it to the club.
 */
@Composable
fun ClubNavButtons(id: String, onRecord: () -> Unit) {
    val context = LocalContext.current
    val haptics = rememberHaptics()
    // These holders have no key, so they live as long as the buttons stay in composition.
    var recording by remember { mutableStateOf(false) }
    var elapsed by remember { mutableIntStateOf(0) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    var outFile by remember { mutableStateOf<File?>(null) }
    // The grant result is ignored; after granting, the user taps Voice again to record.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    // Releases the recorder if the buttons leave mid-recording.
    DisposableEffect(Unit) { MicRecorderDisposer(this, recorder) }
    // Counts recording seconds; stops counting after an hour.
    LaunchedEffect(recording) {
        // Keyed on recording, so stopping cancels this loop at its delay and the next start runs a
        // fresh one.
        if (!recording) return@LaunchedEffect
        while (elapsed < 3600) {
            delay(1_000)
            elapsed += 1
        }
    }

    val accent = Brand.accent
    // Dark mode uses surface2 in place of white.
    val white = if (Brand.dark) Brand.surface2 else Color.White

    Row(
        Modifier.fillMaxWidth().height(42.dp).clip(CircleShape).background(accent).padding(horizontal = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1f).height(36.dp).clip(CircleShape).background(white).tap {
                // Video is ignored while a voice clip is recording.
                if (!recording) {
                    haptics.tick()
                    onRecord()
                }
            },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Lucide("video", 15.dp, accent)
            Spacer(Modifier.width(4.dp))
            Text("Video", color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
        Row(
            Modifier.weight(1f).height(36.dp).clip(CircleShape).background(if (recording) RecordRed else white).tap {
                haptics.tick()
                if (recording) {
                    val r = recorder.value
                    val file = outFile
                    // Read before elapsed is reset; a clip stopped within its first second counts as 1.0.
                    val seconds = elapsed.coerceAtLeast(1).toDouble()
                    // The stop is wrapped because MediaRecorder.stop throws when it has nothing to
                    // finish, and release must still run.
                    runCatching { r?.stop() }
                    r?.release()
                    recorder.value = null
                    outFile = null
                    recording = false
                    elapsed = 0
                    // The clip goes from the file the recorder wrote to.
                    if (file != null) MediaSends.sendClubVoice(id, file, seconds)
                } else {
                    // Without the permission this tap only asks for it; a later tap records.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        micPermission.launch(Manifest.permission.RECORD_AUDIO)
                        return@tap
                    }
                    // Each recording gets its own timestamped file in the cache directory.
                    val f = File(context.cacheDir, "club-voice-${System.currentTimeMillis()}.m4a")
                    // From Android 12 (API 31) the recorder is built with the context; older
                    // versions use the no-argument constructor.
                    val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
                    // State is set only after start succeeds; if any step throws, the recorder is
                    // released and the button stays on Voice.
                    try {
                        r.setAudioSource(MediaRecorder.AudioSource.MIC)
                        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                        r.setOutputFile(f.absolutePath)
                        r.prepare()
                        r.start()
                        recorder.value = r
                        outFile = f
                        elapsed = 0
                        recording = true
                    } catch (_: Throwable) {
                        r.release()
                    }
                }
            },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Lucide("mic", 15.dp, if (recording) Color.White else accent)
            Spacer(Modifier.width(4.dp))
            // Minutes and zero-padded seconds: 75 seconds reads "1:15"; the counter stops at 3600,
            // which reads "60:00".
            Text(
                if (recording) "%d:%02d".format(elapsed / 60, elapsed % 60) else "Voice",
                color = if (recording) Color.White else accent,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
        }
    }
}
