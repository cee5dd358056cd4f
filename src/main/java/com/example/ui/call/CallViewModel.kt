/*
 * Holds the call screen's state and its sound and notification settings in one StateFlow, and
 * moves a call from IDLE through INCOMING or OUTGOING to CONNECTED and back to IDLE. An incoming
 * call arrives through the once-a-second poller or a direct triggerIncomingCall, which starts the
 * foreground service, the ringtone and the tray notification. acceptCall switches audio to
 * communication mode and starts a per-second duration timer. endCall and rejectCall undo all of
 * this, report to the PHP server, write a local history entry and refetch remote history. The
 * history list merges the repository's logs with the last remote fetch, with duplicates removed
 * and the newest first.
 */
package com.example.ui.call

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.local.CallHistoryEntity
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpCallActionRequest
import com.example.data.repository.CallRepository
import com.example.service.CallForegroundService
import com.example.service.CallNotificationManager
import com.example.service.MessageNotificationManager
import com.example.service.MessageSoundType
import com.example.service.NotificationSettings
import com.example.service.RingtonePlayer
import com.example.service.RingtoneType
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The Context is kept for the view model's whole life and is used for the audio service, settings,
 * ringtones, notifications and the foreground service.
 */
class CallViewModel(
    private val context: Context,
    private val callRepository: CallRepository
) : ViewModel() {

    companion object {
        private const val TAG = "CallViewModel"
    }

    /**
     * This is internal rather than private, so code in the same module, such as the helpers that
     * receive this view model, can reach it. Each update replaces the whole state with a copy().
     */
    internal val _uiState = MutableStateFlow(CallUiState())
    val uiState: StateFlow<CallUiState> = _uiState.asStateFlow()

    /**
     * Holds the last list from fetchRemoteCallHistory, replaced as a whole on each fetch. A failed
     * fetch keeps the previous list, clearCallHistory empties it, and deleteCallHistoryItem trims
     * it.
     */
    private val remoteCallLogs = MutableStateFlow<List<CallHistoryEntity>>(emptyList())

    /**
     * Local entries come before remote ones in the sum, so distinctBy keeps the local copy of a
     * duplicate. For example, a local and a remote entry that share remoteCallId "c1" become one
     * local row. Entries with a blank id are matched on caller id, name, type and timestamp
     * instead. WhileSubscribed(5000) keeps the upstream running for 5 s after the last collector
     * leaves.
     */
    val callLogs: StateFlow<List<CallHistoryEntity>> =
        combine(
            callRepository.callLogs,
            remoteCallLogs
        ) { local, remote ->
            (local + remote)
                .distinctBy { entry ->
                    entry.remoteCallId?.takeIf { it.isNotBlank() }
                        ?: "${entry.callerId}_${entry.callerName}_${entry.callType}_${entry.timestamp}"
                }
                .sortedByDescending { it.timestamp }
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * The safe cast gives null when no AudioManager is returned, and every audio step below is
     * then skipped.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    
    // Controle de estado antigo de áudio e do polling de chamadas
    private var pendingCallPollerJob: Job? = null
    /**
     * Set only in triggerIncomingCall and never reset. The poller therefore never rings the same
     * server call id twice in this view model.
     */
    private var lastIncomingCallId: String? = null
    /**
     * Holds the audio settings from before the call. Null means that no snapshot has been taken,
     * and restoreAudioAfterCall sets it back to null.
     */
    private var previousAudioMode: Int? = null
    private var previousSpeakerphoneOn: Boolean? = null
    private var previousBluetoothScoOn: Boolean? = null
    private var previousMicrophoneMute: Boolean? = null
    
    // Store current user ID for API requests
    internal var activeUserId: String = ""

    /**
     * activeUserId is tried first wherever a user id is needed. When it is blank, the methods fall
     * back to the Firebase uid, and some of them then fall back to the caller id.
     */
    fun setCurrentUserId(userId: String) {
        activeUserId = userId
    }

    /**
     * Stored preferences are copied into the state here, so the settings UI shows them before any
     * setter runs. Seeding runs in a coroutine, so construction does not wait for the repository.
     */
    init {
        // Load current settings
        _uiState.value = _uiState.value.copy(
            ringtoneType = NotificationSettings.getRingtoneType(context),
            callRingtoneTitle = NotificationSettings.getCallRingtoneTitle(context),
            messageSoundType = NotificationSettings.getMessageSoundType(context),
            messageSoundTitle = NotificationSettings.getMessageSoundTitle(context),
            callNotificationsEnabled = NotificationSettings.areCallsEnabled(context),
            messageNotificationsEnabled = NotificationSettings.areMessagesEnabled(context)
        )

        viewModelScope.launch {
            callRepository.seedSampleCallsIfEmpty()
        }
    }

    fun setupAudioForCall() {
        // With no AudioManager this is a no-op, and no snapshot is taken.
        val am = audioManager ?: return
        try {
            // The snapshot is taken only when none exists. A second setup call during the same
            // call therefore keeps the original pre-call values instead of saving the call's own
            // settings.
            if (previousAudioMode == null) {
                previousAudioMode = am.mode
                previousSpeakerphoneOn = am.isSpeakerphoneOn
                previousBluetoothScoOn = am.isBluetoothScoOn
                previousMicrophoneMute = am.isMicrophoneMute
            }
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            val activeCall = _uiState.value.activeCall
            // This follows the call's own flags, so a speaker or mute toggle made before accepting
            // carries over. With no active call, the speaker is on and the microphone is unmuted.
            am.isSpeakerphoneOn = activeCall?.isSpeakerOn ?: true
            // Bluetooth SCO is forced off, so the speakerphone flag alone picks between speaker
            // and earpiece.
            am.isBluetoothScoOn = false
            am.isMicrophoneMute = activeCall?.isMuted ?: false
        } catch (e: Exception) {
            Log.e(TAG, "Error setting audio mode: ${e.message}")
        }
    }

    /**
     * With no snapshot, for example when an unanswered call is rejected, the fallbacks are:
     * unmuted, speaker off, SCO off and MODE_NORMAL.
     */
    fun restoreAudioAfterCall() {
        val am = audioManager ?: return
        try {
            am.isMicrophoneMute = previousMicrophoneMute ?: false
            am.isSpeakerphoneOn = previousSpeakerphoneOn ?: false
            am.isBluetoothScoOn = previousBluetoothScoOn ?: false
            am.stopBluetoothSco()
            // The mode is restored after the routing flags.
            am.mode = previousAudioMode ?: AudioManager.MODE_NORMAL
        } catch (e: Exception) {
            Log.e(TAG, "Error restoring audio mode: ${e.message}")
        } finally {
            // The snapshot is cleared in finally, even when a restore step throws, so the next
            // setupAudioForCall takes a fresh snapshot.
            previousAudioMode = null
            previousSpeakerphoneOn = null
            previousBluetoothScoOn = null
            previousMicrophoneMute = null
        }
    }

    fun refreshCallHistory(currentUserId: String) {
        // A blank id does nothing. A failed fetch is ignored and leaves the current remote list as
        // it is.
        if (currentUserId.isBlank()) return
        viewModelScope.launch {
            try {
                remoteCallLogs.value = callRepository.fetchRemoteCallHistory(currentUserId)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * This polls once a second until cancelled or until the view model is cleared. Remote history
     * is refreshed every 10 ticks. The server status of an incoming or connected call is checked
     * on every tick; with no call, a call ringing for this user on the server rings here.
     */
    fun startPendingCallPoller(currentUserId: String) {
        // A blank id returns before the cancel below, so any poller already running keeps going.
        if (currentUserId.isBlank()) return
        // The previous loop is cancelled, so only one poller runs per view model.
        pendingCallPollerJob?.cancel()
        pendingCallPollerJob = viewModelScope.launch {
            // History is first refreshed on the tenth tick, not at start. refreshCallHistory gives
            // an immediate fetch.
            var secondsSinceLastRefresh = 0
            while (true) {
                delay(1000)
                secondsSinceLastRefresh++
                
                // A cada 10 segundos, atualizar o historico de chamadas
                if (secondsSinceLastRefresh >= 10) {
                    try {
                        remoteCallLogs.value = callRepository.fetchRemoteCallHistory(currentUserId)
                    } catch (_: Throwable) {
                    }
                    secondsSinceLastRefresh = 0
                }
                
                // The state is read once per tick, so both checks see the same status. If the
                // first branch ends the call, the IDLE branch is skipped until the next tick.
                val state = _uiState.value
                val callStatus = state.callStatus
                val call = state.activeCall
                // Vigiar a sessao ativa de chamada. Quando o PHP muda para ENDED ou REJECTED,
                // encerramos a chamada.
                if ((callStatus == CallStatus.INCOMING || callStatus == CallStatus.CONNECTED) && call != null && !call.callId.isBlank()) {
                    try {
                        val statusResp = PhpApiClient.service.checkCallStatus(call.callId)
                        if (statusResp.isSuccessful) {
                            // A missing body, data or status becomes "", which matches neither
                            // ending state, so the call goes on. Responses that are not successful
                            // are ignored in the same way.
                            val phpStatus = statusResp.body()?.data?.status ?: ""
                            if (phpStatus == "ENDED" || phpStatus == "REJECTED") {
                                // If the call was still INCOMING, endCall records it in history as
                                // MISSED.
                                endCall()
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
                if (callStatus == CallStatus.IDLE) {
                    try {
                        // Only the first pending entry is looked at. A null body means no ring,
                        // and errors are swallowed and retried on the next tick.
                        val pending = PhpApiClient.service.checkPendingCalls(currentUserId).body()?.data?.firstOrNull()
                        // A call already rung here stays pending on the server until its end reaches it.
                        if (pending != null && pending.callId != lastIncomingCallId) {
                            triggerIncomingCall(
                                callId = pending.callId,
                                callerId = pending.callerId,
                                callerName = pending.callerName,
                                callerAvatar = pending.callerAvatar.orEmpty(),
                                callerUsername = pending.callerUsername.orEmpty(),
                                callType = pending.callType
                            )
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Each settings setter persists the value first and then mirrors it into the state, so the UI
     * does not need to read storage again.
     */
    fun setRingtoneType(type: RingtoneType) {
        NotificationSettings.setRingtoneType(context, type)
        _uiState.value = _uiState.value.copy(ringtoneType = type)
    }

    /**
     * Choosing a custom sound also switches the type to CUSTOM_SOUND. The uri is passed on as
     * given, null included.
     */
    fun setCustomCallRingtone(uri: Uri?, title: String) {
        NotificationSettings.setCallRingtoneUri(context, uri, title)
        _uiState.value = _uiState.value.copy(
            ringtoneType = RingtoneType.CUSTOM_SOUND,
            callRingtoneTitle = title
        )
    }

    fun setMessageSoundType(type: MessageSoundType) {
        NotificationSettings.setMessageSoundType(context, type)
        // ensureChannel is called only after the new sound type has been stored.
        MessageNotificationManager.ensureChannel(context)
        _uiState.value = _uiState.value.copy(messageSoundType = type)
    }

    fun setCustomMessageSound(uri: Uri?, title: String) {
        NotificationSettings.setMessageSoundUri(context, uri, title)
        MessageNotificationManager.ensureChannel(context)
        _uiState.value = _uiState.value.copy(
            messageSoundType = MessageSoundType.CUSTOM_SOUND,
            messageSoundTitle = title
        )
    }

    fun setCallNotificationsEnabled(enabled: Boolean) {
        NotificationSettings.setCallsEnabled(context, enabled)
        _uiState.value = _uiState.value.copy(callNotificationsEnabled = enabled)
    }

    fun setMessageNotificationsEnabled(enabled: Boolean) {
        NotificationSettings.setMessagesEnabled(context, enabled)
        _uiState.value = _uiState.value.copy(messageNotificationsEnabled = enabled)
    }

    /**
     * The preview plays the currently selected type and is stopped after 1500 ms by a coroutine
     * that is not tracked.
     */
    fun playRingtonePreview() {
        val type = _uiState.value.ringtoneType
        RingtonePlayer.playRingtone(context, type)
        viewModelScope.launch {
            delay(1500)
            RingtonePlayer.stopRingtone()
        }
    }

    /**
     * The same pattern as the ringtone preview, with a 1000 ms cut-off.
     */
    fun playMessageSoundPreview() {
        val type = _uiState.value.messageSoundType
        RingtonePlayer.playMessageSound(context, type)
        viewModelScope.launch {
            delay(1000)
            RingtonePlayer.stopMessageSound()
        }
    }

    // Trigger a simulated incoming call
    fun triggerSimulatedIncomingCall(targetUser: UserEntity? = null, isVideo: Boolean = true) {
        // This user is used when no target is given.
        val user = targetUser ?: UserEntity("usr_1", "marinaduarte", "Marina Duarte", "", "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?w=400", "", "Desenvolvedor Android")
        // Because the id comes from the current time, each simulated call gets a new id and passes
        // the poller's duplicate check.
        val callId = "call_${System.currentTimeMillis()}"
        val type = if (isVideo) "VIDEO" else "AUDIO"

        triggerIncomingCall(
            callId = callId,
            callerId = user.id,
            callerName = user.name,
            callerAvatar = user.avatarUrl,
            callerUsername = user.username,
            callType = type
        )
    }

    fun triggerIncomingCall(
        callId: String,
        callerId: String,
        callerName: String,
        callerAvatar: String,
        callerUsername: String = "",
        callType: String = "VIDEO"
    ) {
        // When call notifications are off, the call is ignored entirely and lastIncomingCallId is
        // not updated. The poller then retries the same pending call on every tick.
        if (!NotificationSettings.areCallsEnabled(context)) return

        // State transition from IDLE to INCOMING
        if (_uiState.value.callStatus != CallStatus.IDLE) return
        // The id is recorded only after both guards pass.
        lastIncomingCallId = callId

        // The speaker defaults to on for VIDEO only. RINGING_DEVICE makes updateCallRemoteStatus
        // ignore later remote updates.
        _uiState.value = _uiState.value.copy(
            callStatus = CallStatus.INCOMING,
            activeCall = ActiveCallInfo(
                callId = callId,
                callerId = callerId,
                callerName = callerName,
                callerUsername = callerUsername,
                callerAvatar = callerAvatar,
                callType = callType,
                isSpeakerOn = callType == "VIDEO",
                remoteStatus = "RINGING_DEVICE"
            )
        )

        // Start Foreground Service
        startForegroundCallService()

        // This runs in its own coroutine, so the ringtone and notification below do not wait for
        // it.
        viewModelScope.launch {
            notifyRingingDevice(callId, this@CallViewModel, callerId)
        }

        // Play phone ringtone
        RingtonePlayer.playRingtone(context, _uiState.value.ringtoneType)

        // Notify in system tray
        CallNotificationManager.showIncomingCallNotification(
            context = context,
            callId = callId,
            callerId = callerId,
            callerName = callerName,
            callerAvatar = callerAvatar,
            callType = callType
        )
    }

    fun initiateOutgoingCall(
        callerUserId: String, // Currently logged in user
        targetUser: UserEntity,
        isVideo: Boolean
    ) {
        // A blocked target leaves the view model IDLE with no active call, and no service, tone or
        // outgoing job is started.
        if (targetUser.isBlocked) {
            _uiState.value = _uiState.value.copy(callStatus = CallStatus.IDLE, activeCall = null)
            return
        }

        val type = if (isVideo) "VIDEO" else "AUDIO"
        // callId starts blank. While it is blank, acceptCall sends no network accept and the
        // poller skips its status check. The caller fields hold the target user here.
        _uiState.value = _uiState.value.copy(
            callStatus = CallStatus.OUTGOING,
            activeCall = ActiveCallInfo(
                callId = "",
                callerId = targetUser.id,
                callerName = targetUser.name,
                callerUsername = targetUser.username,
                callerAvatar = targetUser.avatarUrl,
                callType = type,
                isOutgoing = true,
                isSpeakerOn = isVideo,
                remoteStatus = "CONNECTING"
            )
        )

        startForegroundCallService()
        RingtonePlayer.playOutgoingCallTone(context)

        // Started last, after the state, the service and the tone are in place.
        startOutgoingCall(callerUserId, targetUser, type)
    }

    /**
     * For example, a CONNECTING call accepts "RINGING_DEVICE", and after that every later status
     * is ignored. A locally ACCEPTED call also cannot be overwritten.
     */
    internal fun updateCallRemoteStatus(status: String) {
        val call = _uiState.value.activeCall ?: return
        // Nao sobrescrever se ja esta RINGING_DEVICE ou ACCEPTED (aceite local prevalece)
        if (call.remoteStatus == "RINGING_DEVICE" || call.remoteStatus == "ACCEPTED") return
        _uiState.value = _uiState.value.copy(
            activeCall = call.copy(remoteStatus = status)
        )
    }

    /**
     * Cancelled by rejectCall and endCall, and replaced by each new startOutgoingCall.
     */
    private var outgoingPollJob: Job? = null

    private fun startOutgoingCall(callerUserId: String, targetUser: UserEntity, callType: String) {
        // Any earlier outgoing job is cancelled, so only one runs at a time.
        outgoingPollJob?.cancel()
        outgoingPollJob = viewModelScope.launch { runOutgoingCall(callerUserId, targetUser, callType, this@CallViewModel) }
    }

    fun acceptCall(skipNetwork: Boolean = false) {
        RingtonePlayer.stopRingtone()
        CallNotificationManager.cancelNotification(context)

        val call = _uiState.value.activeCall
        // The fallback order is activeUserId, then the Firebase uid, then the active call's caller
        // id, then "".
        val userIdToUse = activeUserId.ifBlank {
            (FirebaseAuth.getInstance().currentUser?.uid ?: call?.callerId ?: "")
        }

        // Notificar o servidor do aceite, exceto quando skipNetwork
        if (!skipNetwork && call != null && call.callId.isNotBlank()) {
            // The network accept runs in the background, so the local state below changes at once
            // without waiting for the server.
            viewModelScope.launch {
                acceptCallNetwork(call, userIdToUse)
            }
        }

        // Marcar localmente o aceite
        val updatedCall = call?.copy(remoteStatus = "ACCEPTED")

        // updatedCall is null only when call is null, and in that case activeCall stays null.
        _uiState.value = _uiState.value.copy(
            callStatus = CallStatus.CONNECTED,
            activeCall = updatedCall ?: call
        )

        // Configure audio mode for communication (bidirectional audio)
        setupAudioForCall()

        // The service is started again with the same call's name and type.
        startForegroundCallService()
        // The timer loop runs only while the status is CONNECTED, so it must start after the state
        // change. If it started earlier, it would exit at once.
        startCallTimer()
    }

    fun rejectCall(skipNetwork: Boolean = false) {
        // Cancel the outgoing server polling coroutine if caller wants to abort
        outgoingPollJob?.cancel()

        RingtonePlayer.stopRingtone()
        CallNotificationManager.cancelNotification(context)
        CallForegroundService.stop(context)

        restoreAudioAfterCall()

        // The call is read before the state is reset at the end. The coroutines below use this
        // captured value.
        val call = _uiState.value.activeCall
        if (call != null) {
            if (!skipNetwork) {
                // Tell the server that call was rejected
                viewModelScope.launch {
                    try {
                        // Unlike acceptCall, the fallback stops at the caller id.
                        val userIdToUse = activeUserId.ifBlank {
                            (FirebaseAuth.getInstance().currentUser?.uid ?: call.callerId)
                        }
                        // The response is not checked, and failures are swallowed.
                        PhpApiClient.service.endCall(
                            PhpCallActionRequest(
                                callId = call.callId,
                                userId = userIdToUse,
                                status = "REJECTED"
                            )
                        )
                    } catch (e: Exception) {
                    }
                }
            }

            // Logging runs in a coroutine separate from the server request, so the history entry
            // is not delayed by the network.
            viewModelScope.launch {
                // Save to local database persistent call logs history (status: REJECTED)
                callRepository.logCall(
                    CallHistoryEntity(
                        callerId = call.callerId,
                        callerName = call.callerName,
                        callerUsername = call.callerUsername,
                        callerAvatar = call.callerAvatar,
                        callType = call.callType,
                        status = "REJECTED",
                        remoteCallId = call.callId,
                        durationSeconds = 0
                    )
                )
                // The refresh needs a real user id. No caller-id fallback is used here, and with a
                // blank id the refresh is skipped.
                val userId = activeUserId.ifBlank {
                    (FirebaseAuth.getInstance().currentUser?.uid ?: "")
                }
                if (userId.isBlank()) return@launch
                try {
                    remoteCallLogs.value = callRepository.fetchRemoteCallHistory(userId)
                } catch (_: Throwable) {
                }
            }
        }

        stopCallTimer()

        // The state is reset right away, before the launched coroutines run.
        _uiState.value = _uiState.value.copy(callStatus = CallStatus.IDLE, activeCall = null)
    }

    fun endCall() {
        // Stop outgoing query coroutine if active
        outgoingPollJob?.cancel()
        
        RingtonePlayer.stopRingtone()
        CallNotificationManager.cancelNotification(context)
        CallForegroundService.stop(context)

        restoreAudioAfterCall()

        val call = _uiState.value.activeCall
        // An incoming call that ends before it is answered is missed; a placed call is outgoing.
        val historyStatus = when {
            // For example: an unanswered incoming call is MISSED, a placed call is OUTGOING
            // whether or not it was answered, and an answered incoming call is ACCEPTED.
            _uiState.value.callStatus == CallStatus.INCOMING -> "MISSED"
            call?.isOutgoing == true -> "OUTGOING"
            else -> "ACCEPTED"
        }
        if (call != null) {
            // The server request, the local log and the refresh run one after another in this
            // coroutine, so the log waits for the server to reply or fail.
            viewModelScope.launch {
                try {
                    val userIdToUse = activeUserId.ifBlank {
                        (FirebaseAuth.getInstance().currentUser?.uid ?: call.callerId)
                    }
                    // durationSeconds comes from the call timer, and it is 0 for a call that never
                    // connected.
                    PhpApiClient.service.endCall(
                        PhpCallActionRequest(
                            callId = call.callId,
                            userId = userIdToUse,
                            status = "ENDED",
                            durationSeconds = call.durationSeconds
                        )
                    )
                } catch (e: Exception) {
                }

                // Save local call history entry
                callRepository.logCall(
                    CallHistoryEntity(
                        callerId = call.callerId,
                        callerName = call.callerName,
                        callerUsername = call.callerUsername,
                        callerAvatar = call.callerAvatar,
                        callType = call.callType,
                        status = historyStatus,
                        remoteCallId = call.callId,
                        durationSeconds = call.durationSeconds
                    )
                )
                val userId = activeUserId.ifBlank {
                    (FirebaseAuth.getInstance().currentUser?.uid ?: "")
                }
                if (userId.isBlank()) return@launch
                try {
                    remoteCallLogs.value = callRepository.fetchRemoteCallHistory(userId)
                } catch (_: Throwable) {
                }
            }
        }

        stopCallTimer()

        // As in rejectCall, IDLE is set synchronously. This also ends the timer loop's while
        // condition.
        _uiState.value = _uiState.value.copy(callStatus = CallStatus.IDLE, activeCall = null)
    }

    /**
     * Both the state and the device microphone are updated, so they stay in step.
     */
    fun toggleMute() {
        val call = _uiState.value.activeCall ?: return
        val newState = !call.isMuted
        _uiState.value = _uiState.value.copy(
            activeCall = call.copy(isMuted = newState)
        )
        audioManager?.isMicrophoneMute = newState
    }

    /**
     * This only changes the state flag. Nothing here touches a camera.
     */
    fun toggleCamera() {
        val call = _uiState.value.activeCall ?: return
        val newState = !call.isCameraOn
        _uiState.value = _uiState.value.copy(
            activeCall = call.copy(isCameraOn = newState)
        )
    }

    /**
     * This only flips the state flag.
     */
    fun switchCamera() {
        val call = _uiState.value.activeCall ?: return
        val newState = !call.isFrontCamera
        _uiState.value = _uiState.value.copy(
            activeCall = call.copy(isFrontCamera = newState)
        )
    }

    fun toggleSpeaker() {
        val call = _uiState.value.activeCall ?: return
        val newState = !call.isSpeakerOn
        _uiState.value = _uiState.value.copy(
            activeCall = call.copy(isSpeakerOn = newState)
        )
        // The mode is set to communication and SCO is turned off each time, so the new speaker
        // flag decides the route.
        audioManager?.let { am ->
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isBluetoothScoOn = false
            am.isSpeakerphoneOn = newState
        }
    }

    /**
     * The URL is only stored in the UI state here.
     */
    fun setPhpServerUrl(url: String) {
        _uiState.value = _uiState.value.copy(phpServerUrl = url)
    }

    // --- Local Call timer handling ---
    private var timerJob: Job? = null

    private fun startCallTimer() {
        // Any running timer is cancelled first, so there is only one per call.
        stopCallTimer()
        timerJob = viewModelScope.launch {
            // The status is checked before each wait. After three ticks the duration is 3, which
            // is the value endCall reports.
            while (_uiState.value.callStatus == CallStatus.CONNECTED) {
                delay(1000)
                // The call is read after the delay, so mute or speaker toggles made during that
                // second are kept in the copy.
                val currentCall = _uiState.value.activeCall
                if (currentCall != null) {
                    _uiState.value = _uiState.value.copy(
                        activeCall = currentCall.copy(durationSeconds = currentCall.durationSeconds + 1)
                    )
                }
            }
        }
    }

    private fun stopCallTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    private fun startForegroundCallService() {
        // Without an active call nothing is started. A failure to start is logged, and the call
        // continues without the service.
        val call = _uiState.value.activeCall ?: return
        try {
            CallForegroundService.start(
                context = context.applicationContext,
                callerName = call.callerName,
                callType = call.callType
            )
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao iniciar servico de chamada: ${e.message}")
        }
    }

    /**
     * The remote list is emptied only after the repository has been cleared, and the merged
     * history then drops the remote entries at once.
     */
    fun clearCallHistory() {
        viewModelScope.launch {
            callRepository.clearHistory(activeUserId)
            remoteCallLogs.value = emptyList()
        }
    }

    fun deleteCallHistoryItem(call: CallHistoryEntity) {
        viewModelScope.launch {
            // The entry is also removed from the in-memory remote list, matched by local id or by
            // remoteCallId.
            callRepository.deleteHistoryItem(call, activeUserId)
            // Atualiza os logs remotos em memoria instantaneamente
            remoteCallLogs.value = remoteCallLogs.value.filterNot { entry ->
                entry.id == call.id || entry.remoteCallId == call.remoteCallId
            }
        }
    }

    /**
     * create ignores modelClass and returns a CallViewModel through an unchecked cast. It is only
     * valid when a CallViewModel is the class requested.
     */
    class Factory(
        private val context: Context,
        private val callRepository: CallRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CallViewModel(context, callRepository) as T
        }
    }
}
