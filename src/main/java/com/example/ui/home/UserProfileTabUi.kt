/*
 * Shows a profile tab, either the signed-in user's own or another user's, together with the
 * dialogs it opens: follower and following lists, avatar options, a full-screen photo, the story
 * viewer, story replies and publication comments. All per-profile state is remembered inside
 * key(shown.id), and one RefreshProfileAction built from that state serves as the refresh for the
 * first load, pull-to-refresh, stories and the comments sheet. Follow and block status are derived
 * on each composition from the passed following and blockedUsers lists, not from the loaded
 * profile. The follower count is moved by one against the follow state seen at load. One's own
 * profile hands publications to PublicationManager, while another's lists them in a LazyColumn
 * built by UserProfileTabItemContent.
 */
package com.example.ui.home

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PhpStoryDto
import com.example.data.remote.toUserEntity
import com.example.ui.home.FollowingTabPieces as FollowingPieces
import com.example.ui.home.UserProfileTabPieces as Pieces
import com.example.ui.theme.bentoBg
import com.example.ui.theme.bentoBlueContainer
import com.example.ui.theme.bentoLightContainer
import com.example.ui.theme.bentoOnBlueContainer
import com.example.ui.theme.bentoPrimary
import com.example.ui.theme.bentoTextMuted
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.theme.redCallReject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The "Perfil" tab: [user]'s profile, or [currentUser]'s own when [user] is null or oneself. Follow
 * and block state come from one's own [following] and [blockedUsers]; one's own profile lists
 * [followers] and [following] and manages one's publications.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileTab(
    currentUser: UserEntity?,
    user: UserEntity?,
    followers: List<UserEntity>,
    following: List<UserEntity>,
    blockedUsers: List<UserEntity>,
    onToggleFollow: (UserEntity) -> Unit,
    onToggleBlock: (UserEntity) -> Unit,
    onStartCall: (UserEntity, Boolean) -> Unit,
    onOpenProfile: (UserEntity) -> Unit,
    onUploadAvatar: (Uri) -> Unit,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
) {
    // With no signed-in user nothing is drawn. A null user means one's own profile is shown.
    currentUser ?: return
    val shown = user ?: currentUser
    // Everything remembered inside is tied to the shown id. Opening another profile resets the
    // loading flags, lists, open dialogs and the refresh action instead of showing the previous
    // profile's data.
    key(shown.id) {
        val isSelf = shown.id == currentUser.id
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        // refreshProfile returns at once while this is true, so overlapping refresh requests
        // collapse into the one already running.
        val refreshInProgress = remember { mutableStateOf(false) }
        val pullRefreshingProfile = remember { mutableStateOf(false) }
        // Starts true so the empty-publications card stays hidden until the first load finishes.
        val loadingPublications = remember { mutableStateOf(true) }
        val storiesLoading = remember { mutableStateOf(false) }
        val publications = remember { mutableStateOf(emptyList<PhpPublicationDto>()) }
        val profileUser = remember { mutableStateOf<UserEntity?>(null) }
        val profileMessage = remember { mutableStateOf<String?>(null) }
        val stories = remember { mutableStateOf(emptyList<PhpStoryDto>()) }
        val selectedComments = remember { mutableStateOf<PhpPublicationDto?>(null) }
        val selectedStory = remember { mutableStateOf<PhpStoryDto?>(null) }
        val replyStory = remember { mutableStateOf<PhpStoryDto?>(null) }
        val replyText = remember { mutableStateOf("") }
        var listType by remember { mutableStateOf<UserProfileListType?>(null) }
        var avatarMenu by remember { mutableStateOf(false) }
        var photoOpen by remember { mutableStateOf(false) }
        // Remembered without keys, so it keeps the currentUser and shown captured at the first
        // composition for this id. The surrounding key is what replaces it for a new profile.
        val refresh = remember {
            RefreshProfileAction(
                currentUser, scope, refreshInProgress, shown, pullRefreshingProfile, publications,
                loadingPublications, profileUser, profileMessage, stories
            )
        }
        // A cancelled pick gives null, and nothing is uploaded.
        val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(onUploadAvatar) }
        // Back is intercepted only on another user's profile. On one's own profile, back is left
        // to whatever handles it outside this tab.
        if (onBack != null) BackHandler(enabled = !isSelf, onBack = onBack)

        val isFollowing = following.any { it.id == shown.id }
        val isBlocked = blockedUsers.any { it.id == shown.id }
        // On one's own profile currentUser is used as is. Otherwise the loaded profile replaces
        // the passed user once it arrives, and in both cases the two flags are overwritten from
        // the local lists.
        val profile = (if (isSelf) currentUser else profileUser.value ?: shown).copy(isFollowing = isFollowing, isBlocked = isBlocked)
        // The server's count was taken with the follow state of the load; a later toggle moves it by one.
        val followedAtLoad = remember(profileUser.value) { isFollowing }
        // Worked example: the server said 10 while the user was not followed at load. Following
        // now gives 10 + 1 - 0 = 11, and unfollowing again gives back 10. If the user was followed
        // at load, unfollowing gives 10 + 0 - 1 = 9.
        val followersCount = if (isSelf) followers.size else profile.followersCount + (if (isFollowing) 1 else 0) - (if (followedAtLoad) 1 else 0)
        // The following count is not adjusted, because one's own follow of this user does not
        // change how many users this user follows.
        val followingCount = if (isSelf) following.size else profile.followingCount
        // A private account is hidden from others until they follow it. Blocking alone does not
        // hide it.
        val hidden = !isSelf && profile.isPrivate && !isFollowing
        // Loads again when a follow opens (or an unfollow closes) a private account.
        LaunchedEffect(hidden) { refresh() }
        // Keeps only stories whose author is the shown user. Sorting by id puts the lowest id
        // first, and that is the story the avatar menu opens.
        val userStories = if (hidden) emptyList() else stories.value.filter { it.authorId == shown.id }.sortedBy { it.id }

        // Kept as a composable lambda so the same header can be placed in the Column on one's own
        // profile and as the first lazy item on another's.
        val header = @Composable {
            Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (onBack != null && !isSelf) {
                    Row(Modifier.fillMaxWidth()) { IconButton(onClick = onBack, content = Pieces.backIcon) }
                }
                // A ring in the primary colour marks a profile with visible stories. Tapping the
                // avatar opens the menu whether or not there are stories.
                AsyncImage(
                    model = profile.avatarUrl,
                    contentDescription = "Foto de perfil",
                    modifier = Modifier.size(96.dp).clip(CircleShape)
                        .border(3.dp, if (userStories.isEmpty()) Color.Transparent else bentoPrimary, CircleShape)
                        .background(bentoLightContainer).clickable { avatarMenu = true },
                    contentScale = ContentScale.Crop,
                )
                Text(profile.name.ifBlank { profile.username }, Modifier.padding(top = 10.dp), color = bentoTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("@${profile.username}", color = bentoTextSecondary, fontSize = 14.sp)
                if (profile.bio.isNotBlank()) Text(profile.bio, Modifier.padding(top = 6.dp), color = bentoTextPrimary, fontSize = 14.sp)
                // The badge shows only while the private profile is hidden, not once it is
                // followed.
                if (hidden) Surface(Modifier.padding(top = 8.dp), RoundedCornerShape(12.dp), bentoLightContainer, content = Pieces.privateAccountBadge)
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // Counts only the publications loaded into this tab's state and cannot be
                    // tapped.
                    ProfileCount(publications.value.size, "Publicações", null)
                    // takeUnless gives null while the profile is hidden, and ProfileCount then
                    // adds no click, so the lists of a hidden private account cannot be opened.
                    ProfileCount(followersCount, "Seguidores", { listType = UserProfileListType.FOLLOWERS }.takeUnless { hidden })
                    ProfileCount(followingCount, "Seguindo", { listType = UserProfileListType.FOLLOWING }.takeUnless { hidden })
                }
                if (!isSelf) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A blocked user gets only the unblock button; the follow and call buttons
                        // are not composed.
                        if (!isBlocked) {
                            Button(
                                onClick = UserToggleFollowAction(onToggleFollow, profile),
                                colors = ButtonDefaults.buttonColors(containerColor = if (isFollowing) bentoTextMuted else bentoPrimary),
                            ) { Text(if (isFollowing) "Seguindo" else "Seguir") }
                            // false asks for an audio call and true for a video call, matching the
                            // second argument of onStartCall.
                            Button(
                                onClick = { UserStartCallAction(onStartCall, profile)(false) },
                                colors = ButtonDefaults.buttonColors(containerColor = bentoLightContainer, contentColor = bentoPrimary),
                                content = FollowingPieces.audioCallButtonContent,
                            )
                            Button(
                                onClick = { UserStartCallAction(onStartCall, profile)(true) },
                                colors = ButtonDefaults.buttonColors(containerColor = bentoBlueContainer, contentColor = bentoOnBlueContainer),
                                content = FollowingPieces.videoCallButtonContent,
                            )
                        }
                        // Passes the profile with its current flags, so the caller can tell a
                        // block from an unblock.
                        OutlinedButton(onClick = { onToggleBlock(profile) }) {
                            Text(if (isBlocked) "Desbloquear" else "Bloquear", color = redCallReject)
                        }
                    }
                }
                profileMessage.value?.let { Text(it, Modifier.padding(top = 8.dp), color = redCallReject, fontSize = 13.sp) }
            }
        }

        // A pull sets the refreshing flag before calling refresh, and refreshProfile clears it in
        // its finally block. A pull made while a refresh is running is ignored by refreshProfile,
        // and the running refresh clears the flag when it ends.
        PullToRefreshBox(
            isRefreshing = pullRefreshingProfile.value,
            onRefresh = {
                pullRefreshingProfile.value = true
                refresh()
            },
            modifier = modifier.fillMaxSize().background(bentoBg),
        ) {
            if (isSelf) {
                Column(Modifier.fillMaxSize()) {
                    header()
                    // One's own publications are left to PublicationManager, which is given the
                    // pull flag. Here the publications state only feeds the header count.
                    PublicationManager(currentUser, following, onOpenProfile, Modifier.weight(1f), pullRefreshingProfile)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item { header() }
                    // Shown under the header while the user is blocked. Publications are still
                    // listed unless the profile is hidden.
                    if (isBlocked) item(content = Pieces.blockedNoticeCard)
                    if (!hidden) {
                        val list = publications.value
                        // Keyed by publication id, so rows keep their state when the list reloads.
                        items(list.size, key = { list[it].id }) {
                            UserProfileTabItemContent(
                                list, it, currentUser, scope, shown, profileUser, onOpenProfile, refreshInProgress,
                                pullRefreshingProfile, publications, loadingPublications, profileMessage, stories, selectedComments
                            )
                        }
                        // Waits for loading to end so the empty card does not flash during a load.
                        if (list.isEmpty() && !loadingPublications.value) item(content = Pieces.noPublicationsCard)
                    }
                }
            }
            // The viewer draws inside the refresh box, over the content, for as long as
            // selectedStory is set. onSelect swaps which story is shown.
            selectedStory.value?.let { story ->
                StoryViewer(
                    story = story,
                    stories = stories.value,
                    currentUser = currentUser,
                    onSelect = { selectedStory.value = it },
                    onReply = { replyStory.value = it },
                    onRepost = { scope.launch { storyRepost(currentUser.id, it, { text -> showNotice(scope, snackbarHostState, text) }, refresh) } },
                    onDelete = {
                        scope.launch {
                            // The delete helper is handed selectedStory, the snackbar and the
                            // story state so it can update them after the delete.
                            deleteStoryAndRefresh(it, currentUser, selectedStory, scope, snackbarHostState, storiesLoading, stories, profileMessage)
                        }
                    },
                    onNotice = { showNotice(scope, snackbarHostState, it) },
                    onViewed = { seen -> stories.value = stories.value.map { if (it.id == seen.id) seen else it } },
                    onOpenProfile = onOpenProfile,
                )
            }
            // Composed last in the box, so snackbars draw above the list and the story viewer.
            SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
        }

        // Always composed here and handed replyStory, which the story viewer's onReply sets.
        StoryReplyDialog(currentUser, replyStory, replyText, {}, scope, snackbarHostState, profileMessage, storiesLoading, stories)
        // A commenter who is not in following is opened as a bare UserEntity that carries only the
        // id. Closing the sheet triggers a refresh.
        selectedComments.value?.let { pub ->
            PublicationCommentsSheet(pub, currentUser, following, { id ->
                onOpenProfile(following.firstOrNull { it.id == id } ?: UserEntity(id, "", "", ""))
            }, onDismiss = {
                selectedComments.value = null
                refresh()
            })
        }
        // For others' profiles the change-photo text is omitted. The view-story button appears
        // only when the shown user has visible stories, and each choice closes the menu before
        // acting.
        if (avatarMenu) {
            AlertDialog(
                onDismissRequest = { avatarMenu = false },
                title = Pieces.profilePhotoTitle,
                text = if (!isSelf) null else {
                    {
                        TextButton(onClick = {
                            avatarMenu = false
                            pickAvatar.launch("image/*")
                        }) { Text("Alterar foto") }
                    }
                },
                confirmButton = {
                    Row {
                        if (userStories.isNotEmpty()) TextButton(onClick = {
                            avatarMenu = false
                            selectedStory.value = userStories.first()
                        }, content = Pieces.viewStoryButtonContent)
                        TextButton(onClick = {
                            avatarMenu = false
                            photoOpen = true
                        }, content = Pieces.viewPhotoButtonContent)
                    }
                },
                dismissButton = { TextButton(onClick = { avatarMenu = false }, content = Pieces.cancelButtonText) },
            )
        }
        if (photoOpen) {
            // usePlatformDefaultWidth = false lets the black box fill the whole screen instead of
            // the platform's dialog width.
            Dialog(onDismissRequest = { photoOpen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                Box(Modifier.fillMaxSize().background(Color.Black)) {
                    AsyncImage(profile.avatarUrl, "Foto de perfil", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    TextButton(onClick = { photoOpen = false }, Modifier.align(Alignment.TopEnd).padding(12.dp), content = Pieces.closePhotoButtonText)
                }
            }
        }
        // On one's own profile the lists come from the passed followers and following. For anyone
        // else, PublicProfileDialog fetches them.
        listType?.let { type ->
            val close = { listType = null }
            if (isSelf) {
                val list = if (type == UserProfileListType.FOLLOWERS) followers else following
                UserListDialog(type, list.isEmpty(), close) {
                    // Rows in the following list get a callback that closes this dialog before
                    // opening the picked profile.
                    items(list.size, UserListItemKey(UserEntity::id, list), UserListItemContentType(UserListNullContentType, list)) {
                        if (type == UserProfileListType.FOLLOWERS) {
                            UserListItemContent(list, close, onOpenProfile).invoke(this, it)
                        } else {
                            FollowingListItemContent(list, { user -> close(); onOpenProfile(user) }, onToggleFollow, onStartCall)(this, it)
                        }
                    }
                }
            } else {
                // Receives profile, whose id selects whose list is fetched.
                PublicProfileDialog(profile, type, onOpenProfile, close)
            }
        }
    }
}

/**
 * With a null onClick the count is not clickable. The clip comes before clickable, so the press
 * ripple keeps to the rounded corners.
 */
@Composable
private fun ProfileCount(count: Int, label: String, onClick: (() -> Unit)?) {
    Column(
        Modifier.clip(RoundedCornerShape(12.dp)).then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("$count", color = bentoTextPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(label, color = bentoTextSecondary, fontSize = 12.sp)
    }
}

/**
 * The empty text is shown above the list, and the list is still composed with whatever content
 * adds.
 */
@Composable
private fun UserListDialog(type: UserProfileListType, empty: Boolean, onDismiss: () -> Unit, content: LazyListScope.() -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (type == UserProfileListType.FOLLOWERS) "Seguidores" else "Seguindo") },
        text = {
            if (empty) Text("Ninguém por aqui ainda", color = bentoTextSecondary)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
        },
        confirmButton = { TextButton(onClick = onDismiss, content = Pieces.closeButtonText) },
    )
}

/** Another user's followers or following (get_followers.php / get_following.php); a row opens that profile. */
@Composable
internal fun PublicProfileDialog(user: UserEntity, type: UserProfileListType, onOpenProfile: (UserEntity) -> Unit, onDismiss: () -> Unit) {
    // null means not loaded yet, and the dialog stays hidden until a result arrives. A failed load
    // becomes an empty list, so the dialog then shows the empty text.
    var users by remember { mutableStateOf<List<UserEntity>?>(null) }
    // Keyed on the user and the list type, so switching between followers and following loads
    // again.
    LaunchedEffect(user.id, type) {
        users = runCatching {
            val service = PhpApiClient.service
            val response = if (type == UserProfileListType.FOLLOWERS) service.getFollowers(user.id) else service.getFollowing(user.id)
            response.checkedData("").orEmpty().map { it.toUserEntity() }
        }.getOrDefault(emptyList())
    }
    val list = users ?: return
    // The row builder is rebuilt only when a new list arrives.
    val row = remember(list) { PublicProfileDialogItemRow(list) }
    // Closes this dialog before opening the picked profile.
    val open = { picked: UserEntity ->
        onDismiss()
        onOpenProfile(picked)
    }
    UserListDialog(type, list.isEmpty(), onDismiss) {
        items(list.size, PublicProfileDialogKeyItems(list) { it.id }, PublicProfileDialogContentTypeItems(list, PublicProfileDialogNullContentType)) {
            // The whole row is clickable through the Box that wraps the row builder.
            Box(Modifier.clickable(onClick = UserOpenProfileAction(open, list[it]))) { row.invoke(this@items, it) }
        }
    }
}

@Composable
internal fun MiniProfileListRow(user: UserEntity) {
    // A blank name falls back to the username, and each line is limited to one line of text.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(user.avatarUrl, null, Modifier.size(40.dp).clip(CircleShape).background(bentoLightContainer), contentScale = ContentScale.Crop)
        Column(Modifier.padding(start = 10.dp)) {
            Text(user.name.ifBlank { user.username }, color = bentoTextPrimary, fontWeight = FontWeight.Bold, maxLines = 1)
            Text("@${user.username}", color = bentoTextMuted, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/** A followed user's row: open the profile, unfollow or follow, and audio/video calls (true for video). */
@Composable
internal fun UserListRow(user: UserEntity, onOpenProfile: () -> Unit, onToggleFollow: () -> Unit, onStartCall: (Boolean) -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(bentoLightContainer).padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f).clickable(onClick = onOpenProfile)) { MiniProfileListRow(user) }
            // The button is chosen from user.isFollowing as passed in: an outlined following
            // button when true, and a filled Seguir button when false.
            if (user.isFollowing) {
                OutlinedButton(onClick = onToggleFollow, content = FollowingPieces.followingButtonText)
            } else {
                Button(onClick = onToggleFollow, colors = ButtonDefaults.buttonColors(containerColor = bentoPrimary)) {
                    Text("Seguir", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Row {
            TextButton(onClick = { onStartCall(false) }, content = FollowingPieces.audioCallButtonContent)
            TextButton(onClick = { onStartCall(true) }, content = FollowingPieces.videoCallButtonContent)
        }
    }
}

/** Loads the profile shown ([user], else [currentUser]), its publications and the stories [currentUser] sees. */
internal fun refreshProfile(
    currentUser: UserEntity,
    scope: CoroutineScope,
    refreshInProgress: MutableState<Boolean>,
    user: UserEntity?,
    pullRefreshingProfile: MutableState<Boolean>,
    publications: MutableState<List<PhpPublicationDto>>,
    loadingPublications: MutableState<Boolean>,
    profileUser: MutableState<UserEntity?>,
    profileMessage: MutableState<String?>,
    stories: MutableState<List<PhpStoryDto>>,
) {
    // Returns without touching any state while a refresh is running, so a second call neither
    // restarts nor queues a load.
    if (refreshInProgress.value) return
    refreshInProgress.value = true
    // Set before the launch so the empty-publications card hides right away.
    loadingPublications.value = true
    // A null user means one's own profile is loaded.
    val id = (user ?: currentUser).id
    scope.launch {
        try {
            val service = PhpApiClient.service
            // The three loads run one after another. A throw skips the rest, so values set before
            // it stay updated while later ones keep their old contents.
            profileUser.value = service.getProfile(id).checkedData("Perfil não encontrado")?.toUserEntity()
            publications.value = service.getUserPublications(currentUser.id, id).checkedData("Falha ao carregar publicações").orEmpty()
            // Loads every story currentUser can see, not only the shown user's; the tab filters
            // them by author.
            stories.value = service.getStories(currentUser.id).checkedData("Falha ao carregar stories").orEmpty()
            // A full success clears any earlier error.
            profileMessage.value = null
        } catch (e: Exception) {
            profileMessage.value = e.message ?: "Falha ao carregar perfil"
        } finally {
            // The finally block clears all three flags on success, failure or cancellation. That
            // is what lets the next refresh run and stops the pull indicator.
            loadingPublications.value = false
            pullRefreshingProfile.value = false
            refreshInProgress.value = false
        }
    }
}
