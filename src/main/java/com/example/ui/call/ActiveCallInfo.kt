package com.example.ui.call

/**
 * The call on screen. callerId and callerName are always the other party, also on outgoing calls;
 * remoteStatus is the last status the server or the local flow reported.
 */
data class ActiveCallInfo(
    val callId: String,
    val callerId: String,
    val callerName: String,
    val callerUsername: String = "",
    val callerAvatar: String,
    val callType: String,
    val isSpeakerOn: Boolean = false,
    val isMuted: Boolean = false,
    val isCameraOn: Boolean = true,
    val isFrontCamera: Boolean = true,
    val isOutgoing: Boolean = false,
    val remoteStatus: String = "",
    val durationSeconds: Int = 0
)
