/*
 * Runs the app's tabbed home screen. A saveable current tab and back tab choose the page that
 * fills the Scaffold, and remembered state holds the open chat, support chat, viewed profile, a
 * publication picked from notifications and whether the composer is open. Pages change through the
 * open, openProfile and openConversation lambdas, through effects that react to notification or
 * link parameters, and through two BackHandlers. An ongoing call shows as a strip above the page
 * or as CallScreen over everything, and SettingsPage passes edits to the caller's callbacks or to
 * local privacy preferences.
 */
package com.example.ui.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import coil.compose.AsyncImage
import com.example.data.local.CallHistoryEntity
import com.example.data.local.UserEntity
import com.example.data.remote.PhpAssignedSupportChatDto
import com.example.data.remote.PhpConversationDto
import com.example.service.MessageSoundType
import com.example.service.RingtoneType
import com.example.ui.call.ActiveCallInfo
import com.example.ui.call.CallScreen
import com.example.ui.call.CallStatus
import com.example.ui.home.MainScreenPieces as Pieces
import com.example.ui.theme.BentoNavBg
import com.example.ui.theme.bentoBg
import com.example.ui.theme.bentoLightContainer
import com.example.ui.theme.bentoPrimary
import com.example.ui.theme.bentoTextMuted
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.theme.greenAccent
import com.example.ui.theme.redCallReject

/** The main screen's pages: the bottom bar's six items in their order, then the pages opened from them. */
enum class HomeTab { HOME, VIDEOS, CALLS, MESSAGES, PROFILE, SUGGESTIONS, FOLLOWING, NOTIFICATIONS, SETTINGS }

/**
 * The first six HomeTab entries, HOME through SUGGESTIONS, are bar tabs and the rest are pages
 * reached from them, so reordering the enum changes the bar.
 */
private val barTabs = HomeTab.entries.take(6)

@Composable
fun MainScreen(
    currentUser: UserEntity?,
    callStatus: CallStatus,
    activeCall: ActiveCallInfo?,
    showActiveCallScreen: Boolean,
    callLogs: List<CallHistoryEntity>,
    followingUsers: List<UserEntity>,
    profileFollowing: List<UserEntity>,
    followers: List<UserEntity>,
    searchResults: List<UserEntity>,
    blockedUsers: List<UserEntity>,
    searchQuery: String,
    currentRingtoneType: RingtoneType,
    currentCallRingtoneTitle: String,
    currentMessageSoundType: MessageSoundType,
    currentMessageSoundTitle: String,
    currentCallNotificationsEnabled: Boolean,
    currentMessageNotificationsEnabled: Boolean,
    currentPhpServerUrl: String,
    onSearchQueryChange: (String) -> Unit,
    onToggleFollowUser: (UserEntity) -> Unit,
    onToggleBlockUser: (UserEntity) -> Unit,
    onStartCall: (UserEntity, Boolean) -> Unit,
    onAcceptCall: () -> Unit,
    onRejectCall: () -> Unit,
    onEndCall: () -> Unit,
    onOpenActiveCall: () -> Unit,
    onCloseActiveCall: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onSelectRingtone: (RingtoneType) -> Unit,
    onSetCustomCallRingtone: (Uri?, String) -> Unit,
    onSelectMessageSound: (MessageSoundType) -> Unit,
    onSetCustomMessageSound: (Uri?, String) -> Unit,
    onToggleCallNotifications: (Boolean) -> Unit,
    onToggleMessageNotifications: (Boolean) -> Unit,
    onPreviewCallRingtone: () -> Unit,
    onPreviewMessageSound: () -> Unit,
    onUpdateProfile: (name: String, username: String, bio: String) -> Unit,
    onUploadAvatar: (Uri) -> Unit,
    onSetPhpServerUrl: (String) -> Unit,
    onDeleteHistory: () -> Unit,
    onDeleteHistoryItem: (CallHistoryEntity) -> Unit,
    onRequestAccountDeletion: () -> Unit,
    initialTab: Int,
    highlightPeerId: String?,
    onHighlightConsumed: () -> Unit,
    startPublicationIndex: Int,
    publicationIdToOpen: Long?,
    callIdToOpenDetail: Long?,
    onPublicationConsumed: () -> Unit,
    isDarkMode: Boolean,
    onToggleDarkMode: (Boolean) -> Unit,
    onSetAccountPrivate: (Boolean) -> Unit,
    onSignOut: () -> Unit,
) {
    val context = LocalContext.current
    // tab and backTab survive recreation through rememberSaveable, while the holders below use
    // remember and reset. initialTab indexes HomeTab.entries: 3 gives MESSAGES, while 12 or -1
    // falls back to HOME.
    var tab by rememberSaveable { mutableStateOf(HomeTab.entries.getOrElse(initialTab) { HomeTab.HOME }) }
    var backTab by rememberSaveable { mutableStateOf(HomeTab.HOME) }
    // Set only by ConversationsTab's callback, so the badge starts at 0 and keeps the last
    // reported total while other pages show.
    var unreadMessages by remember { mutableIntStateOf(0) }
    var profileUser by remember { mutableStateOf<UserEntity?>(null) }
    var openedPublicationId by remember { mutableStateOf<Long?>(null) }
    var openChat by remember { mutableStateOf<PhpConversationDto?>(null) }
    var supportChat by remember { mutableStateOf<PhpAssignedSupportChatDto?>(null) }
    var composingPublication by remember { mutableStateOf(false) }
    // backTab is recorded only when leaving a bar tab, so going from one off-bar page to another
    // keeps the original bar tab as the back target.
    val open = { page: HomeTab ->
        if (tab in barTabs) backTab = tab
        tab = page
    }
    // Sets tab directly, bypassing open, so backTab is untouched.
    val openProfile = { user: UserEntity ->
        profileUser = user
        tab = HomeTab.PROFILE
    }
    // Builds a conversation stub with id 0L from the user and selects MESSAGES, where the non-null
    // openChat makes ChatView show it.
    val openConversation = { user: UserEntity ->
        openChat = PhpConversationDto(0L, user.id, user.name, user.username, user.avatarUrl)
        tab = HomeTab.MESSAGES
    }
    // A publication chosen in NotificationsTab takes precedence over the one passed in by the
    // caller.
    val publicationToOpen = openedPublicationId ?: publicationIdToOpen
    // Clears both sources: the local choice here, and the caller's through onPublicationConsumed.
    val publicationConsumed = {
        openedPublicationId = null
        onPublicationConsumed()
    }

    // A notification or link picks the page it points at; a new request switches again.
    LaunchedEffect(initialTab, highlightPeerId) {
        // Also runs on first composition; a non-null highlight peer selects MESSAGES whatever
        // initialTab says, and ConversationsTab then opens that peer.
        tab = if (highlightPeerId != null) HomeTab.MESSAGES else HomeTab.entries.getOrElse(initialTab) { HomeTab.HOME }
    }
    // Null values leave the tab alone, so clearing a request after use does not move the user.
    LaunchedEffect(publicationIdToOpen) { if (publicationIdToOpen != null) tab = HomeTab.HOME }
    LaunchedEffect(callIdToOpenDetail) { if (callIdToOpenDetail != null) tab = HomeTab.CALLS }
    // Off-bar pages return to the bar tab recorded in backTab.
    BackHandler(enabled = tab !in barTabs) { tab = backTab }
    // Declared after the first handler, so when both are enabled this one gets back presses first.
    // Each press closes one layer, in order: composer, support chat, open chat.
    BackHandler(enabled = composingPublication || (tab == HomeTab.MESSAGES && (openChat != null || supportChat != null))) {
        if (composingPublication) composingPublication = false else if (supportChat != null) supportChat = null else openChat = null
    }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = bentoBg,
            bottomBar = {
                LazyRow(Modifier.fillMaxWidth().background(BentoNavBg).navigationBarsPadding(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // Keys and content types come from TabItemKeyAt and TabItemContentTypeAt over
                    // barTabs, with HomeTab::name as the key function.
                    items(barTabs.size, TabItemKeyAt(HomeTab::name, barTabs), TabItemContentTypeAt(TabNullContentType, barTabs)) { index ->
                        val item = barTabs[index]
                        // On an off-bar page the bar highlights the tab it was opened from; for
                        // example SETTINGS opened from PROFILE keeps PROFILE selected.
                        val selected = tab == item || (tab !in barTabs && item == backTab)
                        Column(
                            Modifier.widthIn(min = 48.dp)
                                .selectable(selected, role = Role.Tab) {
                                    // Selecting PROFILE from the bar drops any profile opened
                                    // through openProfile; bar taps set tab directly and leave
                                    // backTab unchanged.
                                    if (item == HomeTab.PROFILE) profileUser = null
                                    tab = item
                                }
                                .padding(horizontal = 4.dp, vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Icons and labels inside read this content color unless they set
                            // their own, which is how the selection is drawn.
                            CompositionLocalProvider(LocalContentColor provides if (selected) bentoPrimary else bentoTextMuted) {
                                when (item) {
                                    HomeTab.HOME -> { Pieces.homeIcon(); Pieces.homeLabel() }
                                    HomeTab.VIDEOS -> { Pieces.videosIcon(); Pieces.videosLabel() }
                                    HomeTab.CALLS -> { Pieces.callsIcon(); Pieces.callsLabel() }
                                    HomeTab.MESSAGES -> {
                                        // The badge appears only while unreadMessages is above
                                        // zero.
                                        BadgedBox(badge = { if (unreadMessages > 0) Badge { Text("$unreadMessages") } }, content = Pieces.messagesIcon)
                                        Pieces.messagesLabel()
                                    }
                                    // Of the bar tabs, only SUGGESTIONS reaches the else branch.
                                    HomeTab.PROFILE -> { Pieces.profileIcon(); Pieces.profileLabel() }
                                    else -> { Pieces.suggestionsIcon(); Pieces.suggestionsLabel() }
                                }
                            }
                        }
                    }
                }
            },
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                NotificationPermissionBanner()
                // The strip shows only while a call is active and the full call screen is
                // minimised; tapping it reopens CallScreen.
                if (activeCall != null && callStatus != CallStatus.IDLE && !showActiveCallScreen) {
                    Row(
                        Modifier.fillMaxWidth().background(greenAccent).clickable(onClick = onOpenActiveCall).padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A blank remote status falls back to the CallStatus name.
                        Text(
                            "${activeCall.callerName} · ${activeCall.remoteStatus.ifBlank { callStatus.name }}",
                            Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.SemiBold,
                        )
                        IconButton(onClick = onEndCall, Modifier.size(36.dp).clip(CircleShape).background(redCallReject)) { Pieces.endCallIcon() }
                    }
                }
                Box(Modifier.weight(1f)) {
                    when (tab) {
                        // HOME, VIDEOS and MESSAGES render nothing while currentUser is null.
                        // Search sets tab directly because SUGGESTIONS is a bar tab, while
                        // notifications go through open so back returns here.
                        HomeTab.HOME -> if (currentUser != null) StoriesTab(
                            currentUser, followingUsers, publicationToOpen, publicationConsumed, openConversation, openProfile,
                            onOpenNotifications = { open(HomeTab.NOTIFICATIONS) },
                            onOpenSearch = { tab = HomeTab.SUGGESTIONS },
                            onCreatePublication = { composingPublication = true },
                        )
                        // A profile id not found among followed users opens a stub UserEntity with
                        // only the id and empty strings.
                        HomeTab.VIDEOS -> if (currentUser != null) VideoFlowTab(currentUser, followingUsers, startIndex = startPublicationIndex, onOpenProfile = { id ->
                            openProfile(followingUsers.firstOrNull { it.id == id } ?: UserEntity(id, "", "", ""))
                        })
                        HomeTab.CALLS -> CallsTab(callLogs, onStartCall, onDeleteHistory, onDeleteHistoryItem, callIdToOpenDetail, onPublicationConsumed)
                        HomeTab.MESSAGES -> if (currentUser != null) {
                            // Copied to locals because delegated properties cannot be smart cast;
                            // a support chat takes precedence over a conversation.
                            val chat = openChat
                            val support = supportChat
                            when {
                                support != null -> SupportAgentChatView(currentUser, support) { supportChat = null }
                                // The blocked flag is true when any blocked user's id equals the
                                // conversation's peer id.
                                chat != null -> ChatView(chat, currentUser, blockedUsers.any { it.id == chat.peerId }, followingUsers) { openChat = null }
                                else -> ConversationsTab(
                                    currentUser, followingUsers, { openChat = it }, openProfile, { unreadMessages = it }, { supportChat = it },
                                    highlightPeerId, onHighlightConsumed,
                                )
                            }
                        }
                        HomeTab.PROFILE -> Column {
                            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                CompositionLocalProvider(LocalContentColor provides bentoTextPrimary) {
                                    Pieces.secondaryProfileIcon()
                                    Spacer(Modifier.width(8.dp))
                                    Pieces.secondaryProfileLabel()
                                }
                                Spacer(Modifier.weight(1f))
                                // These three go through open, so each page's back action returns
                                // to PROFILE.
                                IconButton(onClick = { open(HomeTab.FOLLOWING) }) { Icon(Icons.Default.People, "Seguindo") }
                                IconButton(onClick = { open(HomeTab.NOTIFICATIONS) }) { Icon(Icons.Default.Notifications, "Notificações") }
                                IconButton(onClick = { open(HomeTab.SETTINGS) }) { Icon(Icons.Default.Settings, "Configurações") }
                            }
                            UserProfileTab(
                                currentUser, profileUser, followers, profileFollowing, blockedUsers, onToggleFollowUser,
                                onToggleBlockUser, onStartCall, openProfile, onUploadAvatar, onBack = { profileUser = null },
                            )
                        }
                        HomeTab.SUGGESTIONS -> SearchSuggestionsTab(
                            searchResults, searchQuery, onSearchQueryChange, onToggleFollowUser, onToggleBlockUser, onStartCall, openProfile,
                        )
                        // SUGGESTIONS is a bar tab, so this sets tab directly without recording a
                        // back target.
                        HomeTab.FOLLOWING -> FollowingTab(followingUsers, onToggleFollowUser, onStartCall) { tab = HomeTab.SUGGESTIONS }
                        // The second callback argument is ignored; the chosen publication is kept
                        // locally and HOME receives it through publicationToOpen.
                        HomeTab.NOTIFICATIONS -> NotificationsTab(currentUser, onOpenProfile = openProfile) { publicationId, _ ->
                            openedPublicationId = publicationId
                            tab = HomeTab.HOME
                        }
                        // Support chat requests from settings reuse openConversation, which leaves
                        // settings for MESSAGES; onBack returns to backTab.
                        HomeTab.SETTINGS -> SettingsPage(
                            currentUser, currentRingtoneType, currentCallRingtoneTitle, currentMessageSoundType, currentMessageSoundTitle,
                            currentCallNotificationsEnabled, currentMessageNotificationsEnabled, currentPhpServerUrl, isDarkMode,
                            onSelectRingtone, onSetCustomCallRingtone, onSelectMessageSound, onSetCustomMessageSound,
                            onToggleCallNotifications, onToggleMessageNotifications, onPreviewCallRingtone, onPreviewMessageSound,
                            onUpdateProfile, onUploadAvatar, onSetPhpServerUrl, onToggleDarkMode, onSetAccountPrivate, onRequestAccountDeletion, onSignOut,
                            onOpenSupportChat = openConversation, onBack = { tab = backTab },
                        )
                    }
                    // Drawn after the page inside the same Box, so the composer covers the page
                    // but not the bottom bar or the call strip.
                    if (composingPublication && currentUser != null) {
                        PublicationComposer(
                            currentUser, followingUsers,
                            onPublished = { composingPublication = false },
                            onMessage = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() },
                            onBack = { composingPublication = false },
                        )
                    }
                }
            }
        }
        // Placed in the outer Box after the Scaffold, so CallScreen draws over the whole screen,
        // bottom bar included; minimised is the inverse of showActiveCallScreen.
        if (activeCall != null && callStatus != CallStatus.IDLE) {
            CallScreen(
                currentUser, activeCall, callStatus, onAcceptCall, onRejectCall, onEndCall, onCloseActiveCall,
                onToggleMute, onToggleCamera, onSwitchCamera, onToggleSpeaker, minimised = !showActiveCallScreen,
            )
        }
    }
}

@Composable
private fun NotificationPermissionBanner() {
    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on, so older
    // versions show no banner.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    // Checked once when first composed; granting the permission elsewhere does not hide the banner
    // until this state is created again.
    var shown by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
    }
    // Any result hides the banner, whether granted or denied. The launcher is registered before
    // the early return below, so it exists whether or not the banner shows.
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { shown = false }
    if (!shown) return
    Row(Modifier.fillMaxWidth().background(bentoLightContainer).padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Ative as notificações para receber chamadas e mensagens.", Modifier.weight(1f), color = bentoTextPrimary, fontSize = 13.sp)
        TextButton(onClick = { request.launch(Manifest.permission.POST_NOTIFICATIONS) }, content = Pieces.authorizeButtonText)
    }
}

@Composable
private fun SettingsPage(
    currentUser: UserEntity?,
    ringtoneType: RingtoneType,
    callRingtoneTitle: String,
    messageSoundType: MessageSoundType,
    messageSoundTitle: String,
    callNotificationsEnabled: Boolean,
    messageNotificationsEnabled: Boolean,
    phpServerUrl: String,
    isDarkMode: Boolean,
    onSelectRingtone: (RingtoneType) -> Unit,
    onSetCustomCallRingtone: (Uri?, String) -> Unit,
    onSelectMessageSound: (MessageSoundType) -> Unit,
    onSetCustomMessageSound: (Uri?, String) -> Unit,
    onToggleCallNotifications: (Boolean) -> Unit,
    onToggleMessageNotifications: (Boolean) -> Unit,
    onPreviewCallRingtone: () -> Unit,
    onPreviewMessageSound: () -> Unit,
    onUpdateProfile: (String, String, String) -> Unit,
    onUploadAvatar: (Uri) -> Unit,
    onSetPhpServerUrl: (String) -> Unit,
    onToggleDarkMode: (Boolean) -> Unit,
    onSetAccountPrivate: (Boolean) -> Unit,
    onRequestAccountDeletion: () -> Unit,
    onSignOut: () -> Unit,
    onOpenSupportChat: (UserEntity) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on currentUser, so a new user object discards unsaved edits and reloads the fields.
    var name by remember(currentUser) { mutableStateOf(currentUser?.name.orEmpty()) }
    var username by remember(currentUser) { mutableStateOf(currentUser?.username.orEmpty()) }
    var bio by remember(currentUser) { mutableStateOf(currentUser?.bio.orEmpty()) }
    // The server field resets in the same way when phpServerUrl changes.
    var serverUrl by remember(phpServerUrl) { mutableStateOf(phpServerUrl) }
    var confirmDeletion by remember { mutableStateOf(false) }
    // PrimeGranApp and ChatView read these two and listen for their changes.
    val privacyPrefs = remember { context.getSharedPreferences("primegran_privacy_settings", Context.MODE_PRIVATE) }
    // Both default to true when the preference was never written.
    var showOnline by remember { mutableStateOf(privacyPrefs.getBoolean("show_online", true)) }
    var showLastSeen by remember { mutableStateOf(privacyPrefs.getBoolean("show_last_seen", true)) }
    // A cancelled pick returns null and uploads nothing.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(onUploadAvatar) }
    // The system's sound picker answers a sound or null for silence; the title is the sound's own.
    fun soundPicker(onPicked: (Uri?, String) -> Unit) = { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK is handled, so cancelling the picker keeps the current sound; a null
            // URI here means the silent entry was chosen.
            val uri = result.data?.let { IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java) }
            // A null URI is titled "Silencioso". If the ringtone cannot be loaded, the title also
            // becomes "Silencioso" while the non-null URI is still passed.
            onPicked(uri, uri?.let { RingtoneManager.getRingtone(context, it)?.getTitle(context) } ?: "Silencioso")
        }
    }
    // Each launcher has its own result handler bound to its own callback, so call and message
    // picks reach separate setters.
    val pickCallSound = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult(), soundPicker(onSetCustomCallRingtone))
    val pickMessageSound = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult(), soundPicker(onSetCustomMessageSound))
    // The type chooses which system sound list the picker shows, and SHOW_SILENT adds the silent
    // entry that returns a null URI.
    fun pickerIntent(type: Int) = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)

    Column(Modifier.fillMaxSize().background(bentoBg).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") }
            Text("Configurações", color = bentoTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Section("Perfil")
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(currentUser?.avatarUrl, "Foto de perfil", Modifier.size(64.dp).clip(CircleShape).background(bentoLightContainer))
            Spacer(Modifier.width(12.dp))
            OutlinedButton(onClick = { pickAvatar.launch("image/*") }) { Text("Alterar foto") }
        }
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nome") }, singleLine = true)
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Nome de usuário") }, singleLine = true)
        OutlinedTextField(bio, { bio = it }, Modifier.fillMaxWidth(), label = { Text("Bio") })
        Button(onClick = { onUpdateProfile(name, username, bio) }, Modifier.padding(top = 8.dp)) { Text("Salvar perfil") }

        Section("Chamadas")
        SwitchRow("Notificações de chamadas", callNotificationsEnabled, onToggleCallNotifications)
        // Every built-in ringtone except CUSTOM_SOUND gets a radio row, and the custom row follows
        // with the current custom title.
        RingtoneType.entries.filter { it != RingtoneType.CUSTOM_SOUND }.forEach { type ->
            ChoiceRow(type.title, ringtoneType == type) { onSelectRingtone(type) }
        }
        // Tapping the custom row opens the picker instead of selecting; the row shows as selected
        // only once the caller reports CUSTOM_SOUND.
        ChoiceRow(callRingtoneTitle, ringtoneType == RingtoneType.CUSTOM_SOUND) { pickCallSound.launch(pickerIntent(RingtoneManager.TYPE_RINGTONE)) }
        PreviewButton("Ouvir toque", onPreviewCallRingtone)

        Section("Mensagens")
        SwitchRow("Notificações de mensagens", messageNotificationsEnabled, onToggleMessageNotifications)
        // Message sounds offer just two choices: the system default and a custom sound.
        ChoiceRow(MessageSoundType.SYSTEM_DEFAULT.title, messageSoundType == MessageSoundType.SYSTEM_DEFAULT) { onSelectMessageSound(MessageSoundType.SYSTEM_DEFAULT) }
        ChoiceRow(messageSoundTitle, messageSoundType == MessageSoundType.CUSTOM_SOUND) { pickMessageSound.launch(pickerIntent(RingtoneManager.TYPE_NOTIFICATION)) }
        PreviewButton("Ouvir som", onPreviewMessageSound)

        Section("Privacidade")
        // Privacy switches update local state and write SharedPreferences at once; apply changes
        // the in-memory value immediately and writes to disk in the background.
        SwitchRow("Mostrar quando estou online", showOnline) { showOnline = it; privacyPrefs.edit().putBoolean("show_online", it).apply() }
        SwitchRow("Mostrar visto por último", showLastSeen) { showLastSeen = it; privacyPrefs.edit().putBoolean("show_last_seen", it).apply() }
        // With no user, the switch shows off.
        SwitchRow("Conta privada", currentUser?.isPrivate == true, onSetAccountPrivate)

        Section("Aparência")
        SwitchRow("Modo escuro", isDarkMode, onToggleDarkMode)

        Section("Servidor")
        OutlinedTextField(serverUrl, { serverUrl = it }, Modifier.fillMaxWidth(), label = { Text("URL do servidor PHP") }, singleLine = true)
        // The URL is trimmed before saving, and a blank or whitespace-only field disables the
        // button.
        Button(onClick = { onSetPhpServerUrl(serverUrl.trim()) }, Modifier.padding(top = 8.dp), enabled = serverUrl.isNotBlank()) { Text("Salvar servidor") }

        // The signed-in user's support entry goes in this section.
        Section("Conta")
        if (currentUser != null) SupportEntry(currentUser, onOpenSupportChat)
        // Deletion goes through the confirmation dialog below, and only its confirm button calls
        // onRequestAccountDeletion.
        TextButton(onClick = { confirmDeletion = true }) { Text("Excluir conta", color = redCallReject) }
        TextButton(onClick = onSignOut) { Text("Sair") }
        Spacer(Modifier.padding(bottom = 24.dp))
    }
    if (confirmDeletion) {
        AlertDialog(
            onDismissRequest = { confirmDeletion = false },
            title = { Text("Excluir conta?") },
            text = { Text("Sua conta será marcada para exclusão e você sairá do app.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeletion = false
                    onRequestAccountDeletion()
                }) { Text("Excluir", color = redCallReject) }
            },
            dismissButton = { TextButton(onClick = { confirmDeletion = false }) { Text("Cancelar") } },
        )
    }
}

@Composable
private fun Section(title: String) {
    HorizontalDivider(Modifier.padding(top = 16.dp))
    Text(title, Modifier.padding(vertical = 8.dp), color = bentoPrimary, fontWeight = FontWeight.Bold)
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle target and the Switch gets a null callback, so each tap is
    // handled once, by the row, and screen readers announce one switch.
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = bentoTextPrimary)
        Switch(checked, null)
    }
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // Same pattern for choices: the row is selectable and the RadioButton has no click handler of
    // its own.
    Row(Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, null)
        Text(label, color = bentoTextSecondary)
    }
}

@Composable
private fun PreviewButton(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, Modifier.padding(start = 8.dp)) {
        Icon(Icons.Default.PlayArrow, null)
        Text(label)
    }
}
