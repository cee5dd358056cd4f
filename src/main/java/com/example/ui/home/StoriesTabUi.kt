/*
 * Drives the home tab's stories. StoriesTab owns the shared state: the story list, loading flag,
 * error message, selected story, story being replied to and composer visibility. It hands those
 * MutableState objects to helpers that write them from coroutines on the tab's scope. The list
 * reloads through refreshStories when the user id changes and after a publish, repost or delete,
 * and realtime events are collected for as long as the effect runs. The viewer marks each story
 * seen and patches the list through onViewed, which regroups the row. Server calls go through
 * checkedData, which turns a refused response into an exception that callers catch with
 * runCatching and show as text or a snackbar.
 */
package com.example.ui.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.R
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpApiResponse
import com.example.data.remote.PhpCreateStoryRequest
import com.example.data.remote.PhpMarkStoryViewRequest
import com.example.data.remote.PhpStoryDto
import com.example.data.remote.PhpStoryInteractionRequest
import com.example.data.remote.PhpStoryMediaUploadDto
import com.example.data.remote.PhpStoryViewerDto
import com.example.data.remote.PrimeRealtimeClient
import com.example.ui.theme.bentoBorder
import com.example.ui.theme.bentoLightContainer
import com.example.ui.theme.bentoPrimary
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.theme.redCallReject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * The home tab ("Inicio"): header, the stories row (one bubble per author), the publications feed
 * under it, the new-story composer, the story viewer and the reply dialog.
 */
@Composable
fun StoriesTab(
    currentUser: UserEntity,
    contacts: List<UserEntity>,
    publicationIdToOpen: Long?,
    onPublicationConsumed: () -> Unit,
    onOpenConversation: (UserEntity) -> Unit,
    onOpenProfile: (UserEntity) -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenSearch: () -> Unit,
    onCreatePublication: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Jobs launched on this scope by the helpers are cancelled when StoriesTab leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // These holders are passed on as objects, not values, so refreshStories, StoryReplyDialog and
    // the delete helper write straight into the tab's state.
    val stories = remember { mutableStateOf<List<PhpStoryDto>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // In this file only the realtime collector receives the holder, so only it can change the
    // value that PublicationsFeed gets as refreshSignal.
    val publicationRefreshSignal = remember { mutableIntStateOf(0) }
    val selectedStory = remember { mutableStateOf<PhpStoryDto?>(null) }
    val replyStory = remember { mutableStateOf<PhpStoryDto?>(null) }
    val replyText = remember { mutableStateOf("") }
    var showComposer by remember { mutableStateOf(false) }

    // Keyed on the user id, so a new user cancels the old collection and reloads. refreshStories
    // launches its own job and returns, so the load runs alongside the collection, and collect
    // holds this effect until the flow completes.
    LaunchedEffect(currentUser.id) {
        refreshStories(scope, currentUser, isLoading, stories, message)
        PrimeRealtimeClient.events.collect(
            StoriesRealtimeCollector(scope, currentUser, isLoading, stories, message, publicationRefreshSignal)
        )
    }
    // One bubble per author: the first story of theirs not yet seen, else their first.
    val rowStories = remember(stories.value) {
        // Example: author A has stories 7 (seen) and 9 (unseen), and B has 4 and 5, both seen; A's
        // bubble shows 9 and B's shows 4, the lowest id. groupBy keeps authors in the order they
        // first appear in the list.
        stories.value.groupBy { it.authorId }.values.map { group ->
            group.sortedBy { it.id }.let { own -> own.firstOrNull { !it.viewedByMe } ?: own.first() }
        }
    }
    // Remembered with no keys, so the lambda stays the same instance and itemContent is rebuilt
    // only when rowStories changes.
    val openStory = remember { { story: PhpStoryDto -> selectedStory.value = story } }
    val itemContent = remember(rowStories) { StoryItemContent(rowStories, openStory) }

    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(R.string.app_name),
                    modifier = Modifier.weight(1f),
                    color = bentoPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 22.sp
                )
                IconButton(onClick = onOpenNotifications, content = StoriesTabPieces.notificationsIcon)
                IconButton(onClick = onOpenSearch, content = StoriesTabPieces.searchIcon)
                IconButton(onClick = onCreatePublication, content = StoriesTabPieces.createPublicationIcon)
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item {
                    // The user's own bubble is always the first item; it has no ring and opens the
                    // composer.
                    BubbleFrame("Seu story", { showComposer = true }) {
                        Box(
                            Modifier.fillMaxSize().clip(CircleShape).background(bentoPrimary),
                            contentAlignment = Alignment.Center,
                            content = { StoriesTabPieces.addStoryIcon() }
                        )
                    }
                }
                // The empty notice shows only once loading has finished with no stories, so it
                // does not flash during the first load.
                if (rowStories.isEmpty() && !isLoading.value) item(content = StoriesTabPieces.noStoriesItem)
                // Each item is keyed by its authorId, which is unique in rowStories because there
                // is one bubble per author; a lazy list rejects duplicate keys.
                items(
                    rowStories.size,
                    key = StoryItemsKey({ (it as PhpStoryDto).authorId }, rowStories),
                    contentType = StoryItemsContentType(StoryItemsNullContentType, rowStories)
                ) { index -> itemContent(this, index, currentComposer, 0) }
            }
            // The error set by refreshStories, cleared by the next successful load.
            message.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = redCallReject, fontSize = 12.sp) }
            // weight(1f) gives the feed all the height left under the header, the stories row and
            // the message.
            PublicationsFeed(
                currentUser,
                contacts,
                onOpenProfile,
                Modifier.weight(1f),
                publicationIdToOpen = publicationIdToOpen,
                onPublicationConsumed = onPublicationConsumed,
                refreshSignal = publicationRefreshSignal.intValue
            )
        }
        // Drawn after the Column in the Box, so the viewer covers the whole tab while a story is
        // selected; setting selectedStory to null closes it.
        selectedStory.value?.let { story ->
            StoryViewer(
                story = story,
                stories = stories.value,
                currentUser = currentUser,
                onSelect = { selectedStory.value = it },
                onReply = { replyStory.value = it },
                onRepost = {
                    scope.launch {
                        // The first lambda shows its text as a snackbar and the trailing one
                        // reloads the story list.
                        storyRepost(currentUser.id, it, { text -> showNotice(scope, snackbarHostState, text) }) {
                            refreshStories(scope, currentUser, isLoading, stories, message)
                        }
                    }
                },
                onDelete = {
                    scope.launch {
                        deleteStoryAndRefresh(it, currentUser, selectedStory, scope, snackbarHostState, isLoading, stories, message)
                    }
                },
                onNotice = { showNotice(scope, snackbarHostState, it) },
                onViewed = { seen -> stories.value = stories.value.map { if (it.id == seen.id) seen else it } },
                onOpenProfile = onOpenProfile
            )
        }
        // Aligned to the bottom of the Box and drawn last, so snackbars also show over an open
        // viewer.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }

    // Sits outside the Box and draws nothing unless replyStory is set.
    StoryReplyDialog(currentUser, replyStory, replyText, onOpenConversation, scope, snackbarHostState, message, isLoading, stories)
    // The dialog leaves composition when showComposer turns false, so its draft (type, text and
    // media) is dropped on each close and starts fresh the next time.
    if (showComposer) {
        NewStoryDialog(
            currentUser = currentUser,
            onPublished = {
                showComposer = false
                showNotice(scope, snackbarHostState, "Story publicado")
                refreshStories(scope, currentUser, isLoading, stories, message)
            },
            onDismiss = { showComposer = false }
        )
    }
}

/** The "Responder story" dialog for [replyStory]; sending goes through [sendReplyAndRefresh]. */
@Composable
internal fun StoryReplyDialog(
    currentUser: UserEntity,
    replyStory: MutableState<PhpStoryDto?>,
    replyText: MutableState<String>,
    onOpenConversation: (UserEntity) -> Unit,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    message: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    stories: MutableState<List<PhpStoryDto>>
) {
    // Shown only while replyStory holds a story. Dismiss and cancel just clear it and leave
    // replyText as it is, so an unsent draft carries over to the next reply.
    replyStory.value?.let { story ->
        AlertDialog(
            onDismissRequest = { replyStory.value = null },
            title = StoriesTabPieces.replyStoryTitle,
            text = {
                OutlinedTextField(
                    value = replyText.value,
                    onValueChange = { replyText.value = it },
                    label = StoriesTabPieces.replyLabel,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Launched on the tab's scope, so the send goes on even if this dialog
                            // leaves composition.
                            sendReplyAndRefresh(
                                currentUser, story, replyText, onOpenConversation, scope, snackbarHostState,
                                message, replyStory, isLoading, stories
                            )
                        }
                    },
                    enabled = replyText.value.isNotBlank(),
                    content = StoriesTabPieces.sendReplyButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { replyStory.value = null }, content = StoriesTabPieces.cancelReplyButtonContent) }
        )
    }
}

/** A circle of the stories row with its caption under it. */
@Composable
private fun BubbleFrame(caption: String, onClick: () -> Unit, ring: Color = Color.Transparent, content: @Composable () -> Unit) {
    // The fixed 72dp width keeps bubbles evenly spaced, and long captions are cut to one line with
    // an ellipsis.
    Column(
        Modifier.width(72.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The ring is a 2.5dp circle border inside the 66dp box, and the 4dp padding keeps the
        // content off it; the default transparent ring leaves the user's own bubble unringed.
        Box(Modifier.size(66.dp).border(2.5.dp, ring, CircleShape).padding(4.dp)) { content() }
        Text(caption, color = bentoTextPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** One author in the stories row: avatar ringed in the app colour while something of theirs is unseen. */
@Composable
fun StoryBubble(story: PhpStoryDto, onClick: () -> Unit) {
    // The row shows an author's first unseen story when there is one, so the ring is in
    // bentoPrimary exactly while that author has an unseen story, and in grey bentoBorder once all
    // are seen.
    BubbleFrame(authorLabel(story), onClick, if (story.viewedByMe) bentoBorder else bentoPrimary) {
        AsyncImage(
            model = story.authorAvatar,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().clip(CircleShape).background(bentoLightContainer),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Kept as a property so StoryBubbleCompiled can cast it to ComposableLambda and call it with an
 * explicit composer.
 */
private val storyBubbleContent: @Composable (PhpStoryDto, () -> Unit) -> Unit = { story, onClick -> StoryBubble(story, onClick) }

/** The compiled call form that [StoryItemContent] uses: runs [StoryBubble] with the row's composer. */
@JvmName("StoryBubbleCompiled")
fun StoryBubble(story: PhpStoryDto, onClick: () -> Unit, composer: Composer, changed: Int) {
    (storyBubbleContent as ComposableLambda)(story, onClick, composer, changed)
}

/**
 * A null or blank name falls back to the username, and to an empty string when that is null too.
 */
private fun authorLabel(story: PhpStoryDto) = story.authorName?.ifBlank { null } ?: story.authorUsername.orEmpty()

/**
 * Full-area viewer of [story] and, in turn, the other stories of its author in [stories]: a tap on
 * the left third goes back, elsewhere forward (closing after the last). Marks each story viewed.
 * Others' stories can be replied to and reposted; the author sees who viewed and can delete.
 */
@Composable
fun StoryViewer(
    story: PhpStoryDto,
    stories: List<PhpStoryDto>,
    currentUser: UserEntity,
    onSelect: (PhpStoryDto?) -> Unit,
    onReply: (PhpStoryDto) -> Unit,
    onRepost: (PhpStoryDto) -> Unit,
    onDelete: (PhpStoryDto) -> Unit,
    onNotice: (String) -> Unit,
    onViewed: (PhpStoryDto) -> Unit = {},
    onOpenProfile: (UserEntity) -> Unit = {},
) {
    // The author's stories in id order, the same order rowStories uses, so back and forward follow
    // one sequence; recomputed only when the list or the author changes.
    val group = remember(stories, story.authorId) { stories.filter { it.authorId == story.authorId }.sortedBy { it.id } }
    // Becomes -1 when story is no longer in stories. Then every progress segment is dim, a forward
    // tap opens the group's first story, and a back tap stays on story.
    val index = group.indexOfFirst { it.id == story.id }
    // The tap handler lives as long as the story: a view answer that rebuilds the group doesn't restart it mid-tap.
    val tapGroup by rememberUpdatedState(group)
    val tapIndex by rememberUpdatedState(index)
    val mine = story.authorId == currentUser.id
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Keyed on story.id, so an open viewers dialog closes when the viewer moves to another story.
    var viewers by remember(story.id) { mutableStateOf<List<PhpStoryViewerDto>?>(null) }
    // Runs once per story id. checkedData throws on refusal with an empty fallback message and
    // getOrNull discards it, so a failed mark changes nothing. On success the server's returned
    // story, when not null, goes to onViewed.
    LaunchedEffect(story.id) {
        runCatching {
            PhpApiClient.service.markStoryView(PhpMarkStoryViewRequest(story.id, currentUser.id)).checkedData("")
        }.getOrNull()?.let(onViewed)
    }
    // Back closes the viewer instead of leaving the screen.
    BackHandler { onSelect(null) }
    Box(
        Modifier.fillMaxSize().background(Color.Black).pointerInput(story) {
            // Example: in a 1080px-wide area a tap at x=300 is under 360, so it goes back, staying
            // on story when there is no earlier one. A tap at x=500 goes forward, and past the
            // last story getOrNull gives null, which closes the viewer.
            detectTapGestures { at ->
                onSelect(if (at.x < size.width / 3) tapGroup.getOrNull(tapIndex - 1) ?: story else tapGroup.getOrNull(tapIndex + 1))
            }
        }
    ) {
        // A blank media URL counts as none, so the story shows its text in the centre instead.
        val media = story.mediaUrl?.takeIf { it.isNotBlank() }
        when {
            // Only storyType VIDEO plays as video; any other type with media is drawn as an image,
            // scaled by the crop mode from editorCropMode.
            media != null && story.storyType == "VIDEO" -> EditorVideoPreview(Uri.parse(media))
            media != null -> AsyncImage(media, null, Modifier.fillMaxSize(), contentScale = postContentScale(story.editorCropMode))
            else -> Text(
                story.textContent.orEmpty(),
                Modifier.align(Alignment.Center).padding(28.dp),
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
        // The overlay text is drawn over whichever of the three contents was chosen.
        PostOverlayText(story.overlayText, story.overlayX, story.overlayY, story.overlayColor, 22)
        Column(Modifier.fillMaxWidth().padding(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // One segment per story in the group, opaque up to and including the current index
                // and at 35% alpha after it; viewing the second of three gives two full segments
                // and one dim.
                group.forEachIndexed { i, _ ->
                    Box(
                        Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp))
                            .background(Color.White.copy(alpha = if (i <= index) 1f else 0.35f))
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Opens a profile built from the story's author fields by toAuthorUser, not a
                // loaded user record.
                Row(
                    Modifier.weight(1f).clickable { onOpenProfile(toAuthorUser(story)) }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(
                        story.authorAvatar, null,
                        Modifier.size(36.dp).clip(CircleShape).background(bentoLightContainer),
                        contentScale = ContentScale.Crop
                    )
                    Column(Modifier.padding(start = 8.dp)) {
                        Text(authorLabel(story), color = Color.White, fontWeight = FontWeight.Bold)
                        Text(storyViewerTimeLabel(story.createdAt), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                    }
                }
                IconButton(onClick = { onSelect(null) }, content = StoriesTabPieces.closeViewerIcon)
            }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)) {
            // Shown as a caption only for media stories; a text-only story already shows this text
            // in the centre.
            if (media != null && !story.textContent.isNullOrBlank()) {
                Text(story.textContent, color = Color.White, modifier = Modifier.padding(bottom = 6.dp))
            }
            // A blank link gets no button; the link opens through the platform URI handler.
            story.linkUrl?.takeIf { it.isNotBlank() }?.let { link ->
                Button(onClick = { uriHandler.openUri(link) }) {
                    StoriesTabPieces.linkIcon()
                    Spacer(Modifier.width(6.dp))
                    StoriesTabPieces.viewPublicationLabel()
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Pairs each count icon with its count so the three render through one loop.
                listOf(
                    StoriesTabPieces.likesCountIcon to story.likesCount,
                    StoriesTabPieces.repliesCountIcon to story.repliesCount,
                    StoriesTabPieces.repostsCountIcon to story.repostsCount
                ).forEach { (icon, count) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        icon()
                        Text(" $count", color = Color.White, fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.weight(1f))
                // Only the author sees the view count and delete; everyone else sees reply and
                // repost.
                if (mine) {
                    TextButton(onClick = {
                        scope.launch {
                            // A successful load opens the dialog, with null data treated as an
                            // empty list so the dialog still shows. A failure goes to onNotice
                            // with the exception's message, or an empty string when it has none.
                            runCatching {
                                PhpApiClient.service.getStoryViewers(story.id, currentUser.id).checkedData("Falha ao carregar quem viu")
                            }.onSuccess { viewers = it.orEmpty() }.onFailure { onNotice(it.message.orEmpty()) }
                        }
                    }) {
                        Icon(Icons.Default.Visibility, "Visualizações", tint = Color.White)
                        Text(" ${story.viewsCount}", color = Color.White)
                    }
                    IconButton(onClick = { onDelete(story) }, content = StoriesTabPieces.deleteStoryIcon)
                } else {
                    IconButton(onClick = { onReply(story) }, content = StoriesTabPieces.replyIcon)
                    IconButton(onClick = { onRepost(story) }, content = StoriesTabPieces.repostStoryIcon)
                }
            }
        }
    }
    viewers?.let { list ->
        AlertDialog(
            onDismissRequest = { viewers = null },
            title = StoriesTabPieces.viewersTitle,
            text = {
                if (list.isEmpty()) Text("Ninguém viu ainda", color = bentoTextSecondary)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(
                        list.size,
                        key = StoryViewerKey({ it.id }, list),
                        contentType = StoryViewerContentType(StoryViewerNullContentType, list)
                    ) { StoryViewerItem(list[it]) }
                }
            },
            confirmButton = { TextButton(onClick = { viewers = null }, content = StoriesTabPieces.closeViewersButtonContent) }
        )
    }
}

/**
 * The new-story composer: the user picks a type, picks or captures media, writes the text or
 * caption and publishes through publishStory. The dialog stays open to show an error when
 * publishing fails.
 */
@Composable
private fun NewStoryDialog(currentUser: UserEntity, onPublished: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Order matters: the camera callbacks select options[1] after a photo and options[2] after a
    // video.
    val options = remember {
        listOf(
            StoryTypeOption("TEXT", "Texto", null, Icons.Default.TextFields),
            StoryTypeOption("IMAGE", "Foto", "image/*", Icons.Default.Image),
            StoryTypeOption("VIDEO", "Video", "video/*", Icons.Default.Movie)
        )
    }
    var selected by remember { mutableStateOf(options[0]) }
    var text by remember { mutableStateOf("") }
    var mediaUri by remember { mutableStateOf<Uri?>(null) }
    var isPublishing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var captureVideo by remember { mutableStateOf(false) }
    // A cancelled pick returns null and keeps the current media.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { mediaUri = it } }
    // The preview arrives as a Bitmap, not a file, so it is saved as a JPEG at quality 90 in the
    // cache dir under a time-stamped name, one file per capture, and its file URI becomes the
    // media.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        bitmap?.let {
            val file = File(context.cacheDir, "story_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { out -> it.compress(Bitmap.CompressFormat.JPEG, 90, out) }
            // A capture switches the type to match, whichever chip was selected before.
            selected = options[1]
            mediaUri = Uri.fromFile(file)
        }
    }
    // The recorded video's URI is read from the result intent's data; when that is missing,
    // nothing changes.
    val video = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.data?.let {
            selected = options[2]
            mediaUri = it
        }
    }
    // Camera permission is requested before every capture. captureVideo is set just before the
    // launch and tells this callback which capture to start once permission is granted.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        when {
            !granted -> error = "Permita o uso da câmera para capturar"
            captureVideo -> video.launch(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
            else -> photo.launch(null)
        }
    }
    // TEXT is the only option with no mime picker, so it is the only one without media.
    val withMedia = selected.mimePicker != null
    AlertDialog(
        onDismissRequest = onDismiss,
        title = StoriesTabPieces.newStoryTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Choosing a chip drops earlier media and, for photo or video, opens the
                    // picker at once with that option's mime filter.
                    options.forEach { option ->
                        FilterChip(
                            selected = option == selected,
                            onClick = {
                                selected = option
                                mediaUri = null
                                option.mimePicker?.let { picker.launch(it) }
                            },
                            label = { Text(option.label) },
                            leadingIcon = { Icon(option.icon, null, Modifier.size(18.dp)) }
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { captureVideo = false; camera.launch(Manifest.permission.CAMERA) }, content = StoriesTabPieces.takePhotoIcon)
                    IconButton(onClick = { captureVideo = true; camera.launch(Manifest.permission.CAMERA) }, content = StoriesTabPieces.recordVideoIcon)
                    // A thumbnail only for an image; a video is shown as a label.
                    if (withMedia && mediaUri != null) {
                        if (selected.type == "IMAGE") {
                            AsyncImage(mediaUri, null, Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                        } else {
                            Text("Video selecionado", color = bentoTextSecondary)
                        }
                    }
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text(if (withMedia) "Legenda" else "Texto do story") },
                    modifier = Modifier.fillMaxWidth()
                )
                error?.let { Text(it, color = redCallReject, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    scope.launch {
                        isPublishing = true
                        error = null
                        // Media is sent only when the selected type takes media. isPublishing
                        // disables the button during the call; on success onPublished closes the
                        // dialog, and on failure the message stays shown in it.
                        runCatching { publishStory(context, currentUser, selected.type, text, mediaUri.takeIf { withMedia }) }
                            .onSuccess { onPublished() }
                            .onFailure { error = it.message ?: "Falha ao publicar story" }
                        isPublishing = false
                    }
                },
                enabled = !isPublishing && if (withMedia) mediaUri != null else text.isNotBlank(),
                content = StoriesTabPieces.publishStoryButtonContent
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = StoriesTabPieces.cancelStoryButtonContent) }
    )
}

/** Uploads the media (upload_story_media.php), creates the story (create_story.php) and announces it. */
internal suspend fun publishStory(context: Context, currentUser: UserEntity, type: String, text: String, media: Uri?) {
    // The upload runs first so its returned URL and mime go into the create request; with no media
    // there is no upload and both media fields are null. Blank text is sent as null, and the story
    // asks for a 24-hour expiry.
    val upload = media?.let { uploadStoryMedia(context, currentUser.id, type, it) }
    val created = PhpApiClient.service.createStory(
        PhpCreateStoryRequest(
            userId = currentUser.id,
            type = type,
            contentText = text.takeIf { it.isNotBlank() },
            mediaUrl = upload?.mediaUrl,
            mediaMime = upload?.mediaMime,
            expiresInHours = 24
        )
    ).checkedData("Falha ao publicar story")
    // Reached only when creation was accepted, since checkedData throws otherwise; the id is null
    // if the server returned no data.
    PrimeRealtimeClient.sendAppChanged(currentUser.id, "story", "created", created?.id)
}

private suspend fun uploadStoryMedia(context: Context, userId: String, type: String, uri: Uri): PhpStoryMediaUploadDto =
    withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // Example: a video whose provider reports no type is sent as video/mp4, and the file name
        // takes the part after the slash, giving story_ plus the user id plus .mp4.
        val mime = resolver.getType(uri) ?: if (type == "VIDEO") "video/mp4" else "image/jpeg"
        // A null stream from the resolver is an error, and the whole file is read into memory
        // before it is sent.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Não foi possível ler a mídia")
        val part = MultipartBody.Part.createFormData(
            "media", "story_$userId.${mime.substringAfter('/')}", bytes.toRequestBody(mime.toMediaTypeOrNull())
        )
        val plain = "text/plain".toMediaTypeOrNull()
        // The user id and type go as text/plain parts beside the media part; a success with no
        // data is treated as a failure.
        PhpApiClient.service.uploadStoryMedia(userId.toRequestBody(plain), type.toRequestBody(plain), part)
            .checkedData("Falha ao enviar mídia") ?: error("Falha ao enviar mídia")
    }

/** Reloads the stories visible to [currentUser] (get_stories.php); a failure goes to [message]. */
internal fun refreshStories(
    scope: CoroutineScope,
    currentUser: UserEntity,
    isLoading: MutableState<Boolean>,
    stories: MutableState<List<PhpStoryDto>>,
    message: MutableState<String?>
) {
    // Launches on the given scope and returns at once. On success the list is replaced whole, with
    // null data becoming an empty list, and on failure the old list is kept.
    scope.launch {
        isLoading.value = true
        runCatching { PhpApiClient.service.getStories(currentUser.id).checkedData("Falha ao carregar stories").orEmpty() }
            .onSuccess {
                stories.value = it
                message.value = null
            }
            .onFailure { message.value = it.message ?: "Falha ao carregar stories" }
        isLoading.value = false
    }
}

internal fun showNotice(scope: CoroutineScope, snackbarHostState: SnackbarHostState, text: String) {
    // Launched because showSnackbar suspends until the snackbar is dismissed or times out.
    scope.launch { snackbarHostState.showSnackbar(text) }
}

/**
 * Only the story's author fields are copied; missing ones become empty strings, and email is
 * always empty.
 */
internal fun toAuthorUser(story: PhpStoryDto) = UserEntity(
    id = story.authorId,
    username = story.authorUsername.orEmpty(),
    name = story.authorName.orEmpty(),
    email = "",
    avatarUrl = story.authorAvatar.orEmpty()
)

/**
 * Records the reply on the story (story_interaction.php REPLY) and sends it to the author's chat;
 * throws when either is refused.
 */
internal suspend fun sendStoryReplyMessage(currentUser: UserEntity, story: PhpStoryDto, text: String) {
    // The interaction is recorded first, so a refusal here means no chat message is sent;
    // getOrThrow rethrows a failed send, so callers see either failure as an exception.
    PhpApiClient.service.storyInteraction(
        PhpStoryInteractionRequest(action = "REPLY", storyId = story.id, userId = currentUser.id, replyText = text)
    ).checkedData("Falha ao enviar resposta")
    sendChatMessage(currentUser, story.authorId, text).getOrThrow()
}

/** "HH:mm" for a server time ("yyyy-MM-dd HH:mm:ss", America/Sao_Paulo) of today, else "dd/MM HH:mm". */
fun storyViewerTimeLabel(serverTime: String?): String {
    // Parsing and formatting share this zone, so "today" means the Sao Paulo day, not the
    // device's. A null or unparseable time is returned as given, or as an empty string for null.
    val zone = TimeZone.getTimeZone("America/Sao_Paulo")
    val date = runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = zone }.parse(serverTime.orEmpty())
    }.getOrNull() ?: return serverTime.orEmpty()
    val day = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = zone }
    // Comparing yyyyMMdd strings in one zone tests for the same calendar day; a time today shows
    // as e.g. 14:05, an earlier day with its day and month before it.
    val pattern = if (day.format(date) == day.format(Date())) "HH:mm" else "dd/MM HH:mm"
    return SimpleDateFormat(pattern, Locale.US).apply { timeZone = zone }.format(date)
}

/** The body's data when the server took the request; else throws its refusal message (or [fallback]). */
internal fun <T> Response<PhpApiResponse<T>>.checkedData(fallback: String): T? {
    val body = body()
    // A blank server message counts as missing, so the fallback is used. A successful response can
    // still return null data, which each caller handles.
    if (!isSuccessful || body?.success != true) error(body?.message?.ifBlank { null } ?: fallback)
    return body.data
}
