/*
 * Hosts the single activity of the app and the root Compose tree that sits under it. MainActivity
 * turns each incoming intent into a few observable fields: a counter, a tab, a peer to highlight
 * and a publication to open. PrimeGranApp reads those fields as parameters and hands them on to
 * MainScreen, which reports back through consume callbacks that reset them to null. PrimeGranApp
 * also ties login state to the realtime connection, the presence heartbeat, the screen and
 * lock-screen window flags, and the choice between the auth and main screens. AppUpdateOverlay
 * runs its own check, download and install cycle on top of every screen.
 */
package com.example

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PrimeRealtimeClient
import com.example.data.repository.CallRepository
import com.example.data.repository.UserRepository
import com.example.service.AppUpdateInfo
import com.example.service.AppUpdateManager
import com.example.service.CallNotificationManager
import com.example.service.MessageNotificationManager
import com.example.service.startPush
import com.example.ui.auth.AuthScreen
import com.example.ui.auth.AuthViewModel
import com.example.ui.call.CallStatus
import com.example.ui.call.CallViewModel
import com.example.ui.call.IncomingCallBroadcastEffect
import com.example.ui.home.HomeTab
import com.example.ui.home.MainScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.user.UserViewModel
import com.example.util.primegranPublicationIdFromUrl
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The app's start: builds the repositories and view models, applies the saved settings (PHP server URL,
 * dark mode) and hands what its intents ask for (a chat, a publication, an incoming call) to PrimeGranApp.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before the first handleIntent call, so handleIntent and onNewIntent can
     * only use it after onCreate has run.
     */
    private lateinit var callViewModel: CallViewModel
    /**
     * Raised once for every non-null intent, even an intent whose action matches nothing.
     * PrimeGranApp keys an effect on it, so each new intent rechecks whether the call screen
     * should come back to the front.
     */
    private var intentCount by mutableIntStateOf(0)
    /**
     * Passed to MainScreen as initialTab, so it holds the ordinal of a HomeTab value rather than a
     * tab position of its own.
     */
    private var tabIndex by mutableIntStateOf(HomeTab.HOME.ordinal)
    /**
     * Holds the sender id taken from a message notification, and MainScreen clears it through
     * onOpenMessageConsumed once it has used it.
     */
    private var highlightId by mutableStateOf<String?>(null)
    /**
     * Null means there is nothing to open, and onOpenPublicationConsumed sets it back to null
     * after MainScreen opens the publication.
     */
    private var openPublicationId by mutableStateOf<Long?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startPush(this)
        val settings = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE)
        // A saved URL replaces PhpApiClient's current base URL before any repository or view model
        // is built, and with no saved value the client keeps what it already holds.
        settings.getString(KEY_PHP_SERVER_URL, null)?.let { PhpApiClient.baseUrl = it }
        // Masks out the night bits of uiMode, and the result is used only as the fallback when no
        // dark-mode choice has been saved.
        val systemDark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // This is local Compose state captured by the setContent lambda, so a toggle recomposes
        // the theme at once; after the activity is recreated it is read back from the preferences.
        var darkMode by mutableStateOf(settings.getBoolean(KEY_DARK_MODE, systemDark))

        // Both repositories get the application context, so they do not hold a reference to this
        // activity.
        val userRepository = UserRepository(applicationContext)
        val callRepository = CallRepository(applicationContext)
        // ViewModelProvider scoped to this activity returns the existing instances across
        // configuration changes, so each factory only builds a view model the first time.
        val authViewModel = ViewModelProvider(this, AuthViewModel.Factory(userRepository))[AuthViewModel::class.java]
        val userViewModel = ViewModelProvider(this, UserViewModel.Factory(userRepository))[UserViewModel::class.java]
        callViewModel = ViewModelProvider(this, CallViewModel.Factory(applicationContext, callRepository))[CallViewModel::class.java]

        // The URL setting shown in MainScreen's settings is the one the API uses; a change is applied and kept.
        callViewModel.setPhpServerUrl(PhpApiClient.baseUrl)
        // Collection is tied to the activity's lifecycleScope, and distinctUntilChanged passes on
        // only real changes of the URL, not every uiState emission.
        lifecycleScope.launch {
            callViewModel.uiState.map { it.phpServerUrl }.distinctUntilChanged().collect { url ->
                // A URL that Retrofit refuses leaves the API where it was.
                if (url.isNotBlank() && url.trimEnd('/') != PhpApiClient.baseUrl.trimEnd('/')) {
                    runCatching { PhpApiClient.baseUrl = url }
                        .onSuccess { settings.edit().putString(KEY_PHP_SERVER_URL, PhpApiClient.baseUrl).apply() }
                }
            }
        }
        // Only a first creation handles the launching intent, so recreating the activity after a
        // rotation does not reopen the same chat, publication or call.
        if (savedInstanceState == null) handleIntent(intent)

        // startPublicationIndex and openCallId are fixed here, so only the tab, highlight and
        // publication id vary from one intent to the next.
        setContent {
            MyApplicationTheme(darkTheme = darkMode) {
                PrimeGranApp(
                    authViewModel = authViewModel,
                    userViewModel = userViewModel,
                    callViewModel = callViewModel,
                    intentCount = intentCount,
                    tabIndex = tabIndex,
                    highlightId = highlightId,
                    onOpenMessageConsumed = { highlightId = null },
                    startPublicationIndex = 0,
                    openPublicationId = openPublicationId,
                    openCallId = null,
                    onOpenPublicationConsumed = { openPublicationId = null },
                    darkMode = darkMode,
                    onDarkModeChange = {
                        darkMode = it
                        settings.edit().putBoolean(KEY_DARK_MODE, it).apply()
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this latest intent instead of the one that first
        // started the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // The counter goes up before the action is checked, so a plain launcher intent also brings
        // an active call back to the screen.
        intentCount++
        when (intent.action) {
            MessageNotificationManager.ACTION_OPEN_MESSAGES -> {
                tabIndex = HomeTab.MESSAGES.ordinal
                // A blank sender_id becomes null, so the Messages tab opens with no peer
                // highlighted.
                highlightId = intent.getStringExtra("sender_id")?.takeIf { it.isNotBlank() }
            }
            // A missing extra defaults to 0, which openPublication then drops.
            MessageNotificationManager.ACTION_OPEN_PUBLICATION -> openPublication(intent.getLongExtra("publication_id", 0L))
            // A null data string, or a URL from which primegranPublicationIdFromUrl gets no id,
            // falls back to 0 and is ignored.
            Intent.ACTION_VIEW -> openPublication(intent.dataString?.let(::primegranPublicationIdFromUrl) ?: 0L)
            CallNotificationManager.ACTION_INCOMING_CALL -> {
                // Lets the activity show above the lock screen and turn the display on for the
                // call, and asks the keyguard to go away with no callback; PrimeGranApp resets
                // these once no call is active.
                setShowWhenLocked(true)
                setTurnScreenOn(true)
                getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
                // Missing extras become empty strings, and a missing call type becomes "VIDEO".
                callViewModel.triggerIncomingCall(
                    callId = intent.getStringExtra(CallNotificationManager.EXTRA_CALL_ID).orEmpty(),
                    callerId = intent.getStringExtra(CallNotificationManager.EXTRA_CALLER_ID).orEmpty(),
                    callerName = intent.getStringExtra(CallNotificationManager.EXTRA_CALLER_NAME).orEmpty(),
                    callerAvatar = intent.getStringExtra(CallNotificationManager.EXTRA_CALLER_AVATAR).orEmpty(),
                    callType = intent.getStringExtra(CallNotificationManager.EXTRA_CALL_TYPE) ?: "VIDEO",
                )
            }
        }
    }

    private fun openPublication(publicationId: Long) {
        // Ids of zero or below are the "nothing found" value from the two callers, so they change
        // neither the tab nor the publication.
        if (publicationId <= 0) return
        tabIndex = HomeTab.HOME.ordinal
        openPublicationId = publicationId
    }

    companion object {
        /**
         * Internal so that other code in the module can read the same preferences file and URL
         * key; the dark-mode key stays private to this class.
         */
        internal const val SETTINGS_PREFS = "primegran_app_settings"
        internal const val KEY_PHP_SERVER_URL = "php_server_url"
        private const val KEY_DARK_MODE = "dark_mode"
    }
}

/**
 * Root composable, which gets intent-derived state from the activity and view models and wires
 * them to the auth or main screen. Every effect is set up before the session check returns early,
 * so the connection, presence and call-screen logic keep running even while nothing is drawn.
 */
@Composable
fun PrimeGranApp(
    authViewModel: AuthViewModel,
    userViewModel: UserViewModel,
    callViewModel: CallViewModel,
    intentCount: Int,
    tabIndex: Int,
    highlightId: String?,
    onOpenMessageConsumed: () -> Unit,
    startPublicationIndex: Int,
    openPublicationId: Long?,
    openCallId: Long?,
    onOpenPublicationConsumed: () -> Unit,
    darkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
) {
    val authState by authViewModel.uiState.collectAsState()
    val callState by callViewModel.uiState.collectAsState()
    // Stays true while a call is not IDLE unless the user closes the call screen; it turns true
    // again when the status or call id changes or a new intent arrives.
    var showCallScreen by remember { mutableStateOf(false) }

    val searchQuery by userViewModel.searchQuery.collectAsState()
    val searchResults by userViewModel.searchResults.collectAsState()
    val followingUsers by userViewModel.followingUsers.collectAsState()
    val profileFollowing by userViewModel.profileFollowing.collectAsState()
    val followers by userViewModel.followers.collectAsState()
    val blockedUsers by userViewModel.blockedUsers.collectAsState()
    // callLogs needs an explicit initial value, which gives an empty list until the first
    // emission.
    val callLogs by callViewModel.callLogs.collectAsState(initial = emptyList())

    val currentUserId = authState.currentUser?.id
    // A status other than IDLE alone does not count as a call; an activeCall object has to be
    // present as well.
    val inCall = callState.callStatus != CallStatus.IDLE && callState.activeCall != null
    val context = LocalContext.current
    // When the context is not an Activity, this is null and every window flag change below is
    // skipped.
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts from the lifecycle's current state, because the observer below only reacts to events
    // that come later.
    var appInForeground by remember {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    // The privacy file is opened once per composition, and its "show_online" and "show_last_seen"
    // flags both default to true.
    val privacyPrefs = remember {
        context.getSharedPreferences("primegran_privacy_settings", Context.MODE_PRIVATE)
    }
    var showOnlineStatus by remember { mutableStateOf(privacyPrefs.getBoolean("show_online", true)) }
    var showLastSeenStatus by remember { mutableStateOf(privacyPrefs.getBoolean("show_last_seen", true)) }

    // Keyed on both status and call id, so a second call with the same status still shows the call
    // screen again.
    LaunchedEffect(callState.callStatus, callState.activeCall?.callId) {
        showCallScreen = callState.callStatus != CallStatus.IDLE
    }

    // Mantém a tela ligada durante a chamada; fora dela limpa as flags de tela bloqueada
    DisposableEffect(inCall) {
        // During a call only keep-screen-on is added; the lock-screen flags set by handleIntent
        // are left in place.
        if (inCall) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity?.window?.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            )
            // setShowWhenLocked and setTurnScreenOn exist from API 27, so older devices only get
            // the window flag clear above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity?.setShowWhenLocked(false)
                activity?.setTurnScreenOn(false)
            }
        }
        // onDispose sees the old inCall value. On a change from true to false it first adds
        // keep-screen-on again, and the new effect then clears it. If the composable leaves while
        // a call is active, the flag stays set.
        onDispose {
            if (inCall) {
                activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                // Unlike the effect body, this clear leaves FLAG_DISMISS_KEYGUARD alone.
                activity?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                )
            }
        }
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            appInForeground = when (event) {
                Lifecycle.Event.ON_START,
                Lifecycle.Event.ON_RESUME -> true
                Lifecycle.Event.ON_STOP -> false
                else -> appInForeground
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed before a new one is added if the lifecycle owner changes, so two
        // observers never write the flag at once.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Each new intentCount brings the call screen back to the front if a call is still active.
    LaunchedEffect(intentCount) {
        // Reads callState as it was when the effect started, so a call that has already ended does
        // not reopen the screen.
        if (callState.callStatus != CallStatus.IDLE) showCallScreen = true
    }

    // Conecta o canal realtime ao entrar logado e o fecha ao sair.
    LaunchedEffect(currentUserId) {
        val uid = currentUserId
        // A null or blank id counts as logged out, and then the realtime channel is closed.
        if (uid.isNullOrBlank()) {
            PrimeRealtimeClient.close()
        } else {
            // The connection opens first, then the ids go to both view models before the token
            // sync, history refresh and pending-call poller use them. A new id cancels and reruns
            // the whole block.
            PrimeRealtimeClient.connectFromPhpConfig(uid)
            callViewModel.setCurrentUserId(uid)
            userViewModel.setCurrentUserId(uid)
            userViewModel.syncFcmToken(uid)
            callViewModel.refreshCallHistory(uid)
            callViewModel.startPendingCallPoller(uid)
        }
    }

    // Keyed on the user id, so the listener is registered again when the account changes.
    DisposableEffect(currentUserId) {
        // A changed privacy flag updates state, which restarts the presence loop below and sends
        // the new flags at once instead of on the next tick.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "show_online" -> showOnlineStatus = privacyPrefs.getBoolean("show_online", true)
                "show_last_seen" -> showLastSeenStatus = privacyPrefs.getBoolean("show_last_seen", true)
            }
        }
        privacyPrefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { privacyPrefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // Reconecta e envia presença a cada 20s enquanto a app estiver em foreground
    LaunchedEffect(currentUserId, showOnlineStatus, showLastSeenStatus, appInForeground) {
        val uid = currentUserId
        // When logged out or in the background the effect ends, and the loop started under the
        // earlier keys has already been cancelled, so no more presence goes out.
        if (uid.isNullOrBlank() || !appInForeground) return@LaunchedEffect
        // Each pass connects again before sending, so a dropped channel is restored at most 20
        // seconds later. The loop only ends when a key changes or the composable leaves, and
        // either of these cancels the delay.
        while (true) {
            PrimeRealtimeClient.connectFromPhpConfig(uid)
            PrimeRealtimeClient.sendPresence(
                userId = uid,
                peerId = null,
                activity = "IDLE",
                onlineEnabled = showOnlineStatus,
                lastSeenEnabled = showLastSeenStatus,
            )
            delay(20_000L)
        }
    }

    // Exibe toasts de sucesso/erro do authViewModel após login
    LaunchedEffect(authState.successMessage, authState.errorMessage, authState.isLoggedIn) {
        if (authState.isLoggedIn) {
            // A success message wins over an error when both are set.
            val msg = authState.successMessage ?: authState.errorMessage
            if (!msg.isNullOrBlank()) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                // Clearing changes the effect keys, so it runs once more, finds no message and
                // shows nothing, which keeps the same toast from appearing twice.
                authViewModel.clearMessages()
            }
        }
    }

    // Escuta os eventos realtime do usuário logado
    LaunchedEffect(currentUserId) {
        // Collection runs until the user id changes or leaves composition, and each event is
        // passed on with the id that was current when collection started.
        val uid = currentUserId ?: return@LaunchedEffect
        PrimeRealtimeClient.events.collect { event ->
            userViewModel.onRealtimeEvent(event, uid, context)
        }
    }

    // Não exibe nada enquanto valida a sessao persistida
    if (authState.isCheckingSession && !inCall) {
        // Nothing below this line is composed during the check, not even the incoming-call
        // broadcast effect or the update overlay. An active call skips this wait.
        return
    }

    IncomingCallBroadcastEffect(callViewModel)

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // An active call keeps MainScreen up even with no logged-in user, so the call UI is never
        // replaced by the login form.
        if (!authState.isLoggedIn && !inCall) {
            AuthScreen(
                authState = authState,
                onLogin = { email, pass -> authViewModel.loginWithEmail(email, pass) },
                onRegister = { name, uname, email, pass, birthDate, uri -> authViewModel.registerWithEmail(name, uname, email, pass, birthDate, uri) },
                onSendPasswordReset = { email -> authViewModel.resetPassword(email) },
                onCreateSupportCase = { contact, details -> authViewModel.createSupportCase(contact, details) },
                onClearMessages = { authViewModel.clearMessages() },
            )
        } else {
            // When the profile's own following list is empty, the user's following list is shown
            // in its place. Outgoing calls start with an empty caller id if no user is logged in.
            MainScreen(
                    currentUser = authState.currentUser,
                    callStatus = callState.callStatus,
                    activeCall = callState.activeCall,
                    showActiveCallScreen = showCallScreen,
                    callLogs = callLogs,
                    followingUsers = followingUsers,
                    profileFollowing = if (profileFollowing.isNotEmpty()) profileFollowing else followingUsers,
                    followers = followers,
                    searchResults = searchResults,
                    blockedUsers = blockedUsers,
                    searchQuery = searchQuery,
                    currentRingtoneType = callState.ringtoneType,
                    currentCallRingtoneTitle = callState.callRingtoneTitle,
                    currentMessageSoundType = callState.messageSoundType,
                    currentMessageSoundTitle = callState.messageSoundTitle,
                    currentCallNotificationsEnabled = callState.callNotificationsEnabled,
                    currentMessageNotificationsEnabled = callState.messageNotificationsEnabled,
                    currentPhpServerUrl = callState.phpServerUrl,
                    onSearchQueryChange = { userViewModel.onQueryChanged(it) },
                    onToggleFollowUser = { userViewModel.toggleFollow(it) },
                    onToggleBlockUser = { userViewModel.toggleBlock(it) },
                    onStartCall = { target, video ->
                        callViewModel.initiateOutgoingCall(currentUserId ?: "", target, video)
                    },
                    onAcceptCall = { callViewModel.acceptCall() },
                    onRejectCall = { callViewModel.rejectCall() },
                    onEndCall = { callViewModel.endCall() },
                    onOpenActiveCall = { showCallScreen = true },
                    onCloseActiveCall = { showCallScreen = false },
                    onToggleMute = { callViewModel.toggleMute() },
                    onToggleCamera = { callViewModel.toggleCamera() },
                    onSwitchCamera = { callViewModel.switchCamera() },
                    onToggleSpeaker = { callViewModel.toggleSpeaker() },
                    onSelectRingtone = { callViewModel.setRingtoneType(it) },
                    onSetCustomCallRingtone = { uri, title -> callViewModel.setCustomCallRingtone(uri, title) },
                    onSelectMessageSound = { callViewModel.setMessageSoundType(it) },
                    onSetCustomMessageSound = { uri, title -> callViewModel.setCustomMessageSound(uri, title) },
                    onToggleCallNotifications = { callViewModel.setCallNotificationsEnabled(it) },
                    onToggleMessageNotifications = { callViewModel.setMessageNotificationsEnabled(it) },
                    onPreviewCallRingtone = { callViewModel.playRingtonePreview() },
                    onPreviewMessageSound = { callViewModel.playMessageSoundPreview() },
                    onUpdateProfile = { name, username, bio ->
                        authViewModel.updateProfile(name, username, bio)
                    },
                    onUploadAvatar = { uri -> authViewModel.uploadAvatar(uri) },
                    onSetPhpServerUrl = { url -> callViewModel.setPhpServerUrl(url) },
                    onDeleteHistory = { callViewModel.clearCallHistory() },
                    onDeleteHistoryItem = { callViewModel.deleteCallHistoryItem(it) },
                    onRequestAccountDeletion = {
                        authViewModel.requestAccountDeletion()
                    },
                    initialTab = tabIndex,
                    highlightPeerId = highlightId,
                    onHighlightConsumed = onOpenMessageConsumed,
                    startPublicationIndex = startPublicationIndex,
                    publicationIdToOpen = openPublicationId,
                    callIdToOpenDetail = openCallId,
                    onPublicationConsumed = onOpenPublicationConsumed,
                    isDarkMode = darkMode,
                    onToggleDarkMode = onDarkModeChange,
                    onSetAccountPrivate = { authViewModel.updateAccountPrivacy(it) },
                    onSignOut = { authViewModel.logout() },
            )
            }

        // Banner flutuante de atualização com progresso de download, exibido sobre qualquer tela
        AppUpdateOverlay(modifier = Modifier.align(Alignment.BottomEnd))
    }
}

/**
 * Checks for an update once when it enters composition, and if one exists it opens the dialog and
 * starts the download at once. When the download finishes it tries to install; if installing
 * packages is not allowed it opens the matching settings screen and keeps the file, so a later tap
 * installs it. The button and the dialog share the same state, and both either install the
 * downloaded file or start the download.
 */
@Composable
private fun AppUpdateOverlay(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered with the application context, so the manager lives as long as this composable and
    // does not hold the activity.
    val updateManager = remember { AppUpdateManager(context.applicationContext) }
    var updateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
    var downloadedFile by remember { mutableStateOf<File?>(null) }
    // Treated as a percentage: 45 shows as "45%" and fills the bar to 0.45.
    var downloadProgress by remember { mutableStateOf(0) }
    var isDownloading by remember { mutableStateOf(false) }
    var isCheckingUpdate by remember { mutableStateOf(true) }
    var showDialog by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }

    fun instalar(file: File?) {
        if (file == null) return
        // Without install permission the error text asks the user to allow it; the downloaded file
        // stays in downloadedFile, so tapping the button again after granting goes straight to
        // instalar.
        if (updateManager.canInstallPackages()) {
            updateManager.installApk(file)
        } else {
            errorText = "Permita instalar apps desconhecidos para concluir a atualizacao."
            updateManager.openInstallPermissionSettings()
        }
    }

    fun baixar(info: AppUpdateInfo) {
        // This keeps a second download from starting while one is in progress, for example after
        // the automatic start followed by a tap.
        if (isDownloading) return
        scope.launch {
            isDownloading = true
            errorText = null
            runCatching {
                // The progress callback launches into the composition scope to write the state, so
                // updates are applied through that scope no matter which thread calls it.
                updateManager.downloadApk(info) { progress ->
                    scope.launch { downloadProgress = progress }
                }
            }.onSuccess { file ->
                downloadedFile = file
                isDownloading = false
                // A successful download goes straight to install without another tap.
                instalar(file)
            }.onFailure { error ->
                isDownloading = false
                // After a failure the button shows "Atualizar" again, and since downloadedFile is
                // still null a tap starts a new download.
                errorText = error.localizedMessage ?: "Erro ao baixar atualizacao"
            }
        }
    }

    LaunchedEffect(Unit) {
        isCheckingUpdate = true
        // A null result means there is no update, so updateInfo stays null and the overlay draws
        // nothing.
        runCatching { updateManager.checkForUpdate() }
            .onSuccess { info ->
                isCheckingUpdate = false
                if (info != null) {
                    updateInfo = info
                    showDialog = true
                    baixar(info)
                }
            }
            .onFailure { error ->
                isCheckingUpdate = false
                errorText = error.localizedMessage ?: "Erro ao verificar atualizacao"
            }
    }

    // Nothing is drawn until an update is known, so an error from the check itself never reaches
    // the screen.
    val info = updateInfo ?: return

    // While downloading, the button shows the percentage and a spinner. A tap reopens the dialog
    // and then installs the downloaded file or starts the download.
    ExtendedFloatingActionButton(
        text = { Text(if (isDownloading) "$downloadProgress%" else "Atualizar") },
        icon = {
            if (isDownloading) CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            ) else Icon(
                imageVector = Icons.Default.Download,
                contentDescription = "Atualizar",
            )
        },
        onClick = {
            showDialog = true
            downloadedFile?.let(::instalar) ?: baixar(info)
        },
        modifier = modifier
            .navigationBarsPadding()
            .padding(16.dp),
    )

    if (showDialog) {
        AlertDialog(
            onDismissRequest = { if (!info.force) showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    downloadedFile?.let(::instalar) ?: baixar(info)
                }) {
                    Text(
                        when {
                            // The order matters: once a file exists the label reads "Instalar",
                            // even if isDownloading were still true.
                            downloadedFile != null -> "Instalar"
                            isDownloading -> "Baixando"
                            else -> "Baixar"
                        }
                    )
                }
            },
            dismissButton = {
                if (!info.force) {
                    TextButton(onClick = { showDialog = false }) {
                        Text("Depois")
                    }
                }
            },
            title = {
                Text(
                    info.title.ifBlank { "Atualizacao disponivel" },
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Column {
                    // A blank version string falls back to versionCode; when both are missing the
                    // text keeps an empty version.
                    Text(
                        "Versao ${info.version.ifBlank { info.versionCode?.toString() ?: "" }} disponivel.",
                    )
                    if (info.changelog.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        // Only the first five changelog entries are listed.
                        info.changelog.take(5).forEach { item ->
                            Text("- $item")
                        }
                    }
                    if (isCheckingUpdate) {
                        Spacer(Modifier.height(14.dp))
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(6.dp))
                        Text("Verificando atualizacao...")
                    }
                    if (isDownloading) {
                        Spacer(Modifier.height(14.dp))
                        LinearProgressIndicator(
                            progress = { downloadProgress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(6.dp))
                        Text("Baixando $downloadProgress%")
                    }
                    // Shows the last download, check or permission error, and a new download
                    // clears it when it starts.
                    errorText?.let { error ->
                        Spacer(Modifier.height(10.dp))
                        Text(error)
                    }
                }
            },
        )
    }
}
