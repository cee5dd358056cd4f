/*
 * Builds a full-screen, snap-paged video feed and keeps it filled from the PHP API. VideoFlowTab
 * owns the remembered states (videos, offset, loading, pullRefreshingVideos) and hands the same
 * instances to loadVideos, to the reload action, to the realtime collector and to each item.
 * loadVideos is the one place where pages are fetched and written into those states: a replace
 * rebuilds the list from offset 0, while an append adds the next page. The loading flag blocks
 * only appends, so a pull or a reload can start while a page is still loading. VideoFlowItem draws
 * one entry and reports a view once it gains focus.
 */
package com.example.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpMarkPublicationViewRequest
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PrimeRealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Number of videos per append, and the smallest limit a replace asks for.
 */
private const val VIDEO_PAGE_SIZE = 10

/**
 * Loads get_publication_videos.php: with [replace] from the start, keeping as many videos as are
 * shown; else the page at [offset], appended (dropped while a load runs).
 */
internal fun loadVideos(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    currentUser: UserEntity,
    pullRefreshingVideos: MutableState<Boolean>,
    offset: MutableIntState,
    videos: MutableState<List<PhpPublicationDto>>,
    replace: Boolean
) {
    // Only appends are dropped while busy, so two loads can overlap, and whichever ends first
    // clears both flags.
    if (!replace && loading.value) return
    loading.value = true
    scope.launch {
        try {
            val response = PhpApiClient.service.getPublicationVideos(
                currentUser.id,
                limit = if (replace) maxOf(VIDEO_PAGE_SIZE, videos.value.size) else VIDEO_PAGE_SIZE,
                offset = if (replace) 0 else offset.intValue
            )
            val body = response.body()
            // On an HTTP error or success not true, the list and offset stay as they were; only
            // the flags are reset below.
            if (response.isSuccessful && body?.success == true) {
                val page = body.data.orEmpty()
                // distinctBy keeps the first copy of each id, so a video the server sends again is
                // not shown twice.
                videos.value = if (replace) page else (videos.value + page).distinctBy { it.id }
                // The offset counts rows received, not rows kept: at offset 10, a page of 10 with
                // 2 repeats grows the list by 8 and moves the offset to 20.
                offset.intValue = if (replace) page.size else offset.intValue + page.size
            }
        } catch (_: Exception) {
        } finally {
            // Runs on success, on a swallowed exception and on cancellation, so the spinner and
            // pull indicator cannot stay on.
            loading.value = false
            // Cleared by any load, including appends that were not started by a pull.
            pullRefreshingVideos.value = false
        }
    }
}

/**
 * The short-video feed: one video a screen, the focused one playing; the next page is asked near
 * the end, a pull or a change reloads it, and VideoFlowTabRealtimeCollector keeps it live. It opens
 * at [startIndex].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoFlowTab(
    currentUser: UserEntity,
    contacts: List<UserEntity>,
    onOpenProfile: (String) -> Unit,
    modifier: Modifier = Modifier,
    startIndex: Int = 0,
) {
    val scope = rememberCoroutineScope()
    val videos = remember { mutableStateOf(emptyList<PhpPublicationDto>()) }
    val loading = remember { mutableStateOf(false) }
    val pullRefreshingVideos = remember { mutableStateOf(false) }
    val offset = remember { mutableIntStateOf(0) }
    val selectedComments = remember { mutableStateOf<PhpPublicationDto?>(null) }
    // startIndex is read only when the state is first created; later values do not move the list.
    val listState = rememberLazyListState(startIndex)
    // With snapping, the first visible item is the one on screen; derivedStateOf notifies readers
    // only when this index changes.
    val focusedIndex = remember { derivedStateOf { listState.firstVisibleItemIndex } }
    // A new user gets a new action that captures that user, but the remembered list and offset are
    // kept.
    val reload = remember(scope, currentUser) { VideoFlowTabReloadAction(scope, loading, currentUser, pullRefreshingVideos, offset, videos) }
    // collect suspends for as long as the effect runs, so reload must come first; a new user id
    // cancels both the reload and the collection.
    LaunchedEffect(currentUser.id) {
        reload()
        PrimeRealtimeClient.events.collect(
            VideoFlowTabRealtimeCollector(scope, loading, currentUser, pullRefreshingVideos, offset, videos)
        )
    }
    val list = videos.value
    // Example: with 10 videos, focus on index 8 or 9 sets nearEnd.
    val nearEnd = list.isNotEmpty() && focusedIndex.value >= list.size - 2
    // Keyed on size as well, so a page that arrives while focus is still near the end triggers the
    // next page; an empty page leaves the size unchanged and the effect does not run again.
    LaunchedEffect(nearEnd, list.size) {
        if (nearEnd) loadVideos(scope, loading, currentUser, pullRefreshingVideos, offset, videos, replace = false)
    }
    // The flag is set before the reload so the indicator shows; loadVideos clears it when the load
    // finishes.
    PullToRefreshBox(
        isRefreshing = pullRefreshingVideos.value,
        onRefresh = { pullRefreshingVideos.value = true; reload() },
        modifier = modifier.fillMaxSize().background(Color.Black)
    ) {
        LazyColumn(Modifier.fillMaxSize(), state = listState, flingBehavior = rememberSnapFlingBehavior(listState)) {
            // Each item's key comes from the publication id.
            items(list.size, VideoFlowTabItemKeys({ _, pub -> pub.id }, list), VideoFlowTabItemTypes(list)) {
                VideoFlowTabItemContent(
                    list, currentUser, contacts, scope, onOpenProfile, focusedIndex, loading, pullRefreshingVideos, offset, videos, selectedComments
                )(this, it)
            }
        }
        // The spinner shows only for an empty list that is loading; otherwise the empty-feed text
        // shows.
        if (list.isEmpty()) {
            if (loading.value) CircularProgressIndicator(Modifier.align(Alignment.Center)) else emptyPublicationsText()
        }
    }
    // Dismissing the sheet clears the selection and reloads the feed from the start.
    selectedComments.value?.let { pub ->
        PublicationCommentsSheet(pub, currentUser, contacts, onOpenProfile, onDismiss = { selectedComments.value = null; reload() })
    }
}

/** One video of the feed over the whole screen: author and text below, the card's buttons beside. */
@Composable
internal fun VideoFlowItem(
    currentUser: UserEntity,
    contacts: List<UserEntity>,
    publication: PhpPublicationDto,
    isFocused: Boolean,
    onChanged: () -> Unit,
    onOpenComments: () -> Unit,
    onOpenProfile: (String) -> Unit,
    modifier: Modifier,
) {
    var showShare by remember { mutableStateOf(false) }
    // Runs again each time this item gains focus; viewedByMe comes from the loaded DTO, so the
    // view is sent again until a reload returns it as viewed, and any failure is ignored by
    // runCatching.
    LaunchedEffect(publication.id, isFocused) {
        if (isFocused && !publication.viewedByMe) {
            runCatching { PhpApiClient.service.markPublicationView(PhpMarkPublicationViewRequest(publication.id, currentUser.id)) }
        }
    }
    Box(modifier.background(Color.Black)) {
        PublicationVideo(publication, isFocused)
        PostOverlayText(publication.overlayText, publication.overlayX, publication.overlayY, publication.overlayColor, fontSize = 18)
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth(0.75f).padding(start = 16.dp, bottom = 64.dp)) {
            Row(Modifier.clickable { onOpenProfile(publication.authorId) }, verticalAlignment = Alignment.CenterVertically) {
                Avatar(publication.authorAvatar, 36.dp)
                Spacer(Modifier.width(8.dp))
                // A null or blank name falls back to "@" plus the username.
                Text(
                    publication.authorName.orEmpty().ifBlank { "@${publication.authorUsername.orEmpty()}" },
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
            // Null or blank text shows nothing; long text is cut at three lines.
            publication.textContent?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color.White, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
        Column(
            Modifier.align(Alignment.CenterEnd).padding(8.dp).background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(20.dp)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The trailing lambda only opens the share dialog below.
            PublicationActionButtons(currentUser, publication, onChanged, onOpenComments) { showShare = true }
        }
    }
    // The dialog closes both after sending and on dismiss.
    if (showShare) {
        PublicationShareDialog(publication, currentUser, contacts, onSent = { showShare = false }, onDismiss = { showShare = false })
    }
}
