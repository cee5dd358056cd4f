/*
 * Bundles call status, the active call and the sound and notification preferences into one
 * immutable value whose defaults describe an idle call.
 */
package com.example.ui.call

import com.example.service.MessageSoundType
import com.example.service.RingtoneType

/**
 * Every property is a val, so an updated state needs a new instance, for example through copy.
 */
data class CallUiState(
    val callStatus: CallStatus = CallStatus.IDLE,
    val activeCall: ActiveCallInfo? = null,
    // Ringtone and message sound preferences
    val ringtoneType: RingtoneType = RingtoneType.NATIVE_SYSTEM,
    val callRingtoneTitle: String = "Escolher do aparelho",
    val messageSoundType: MessageSoundType = MessageSoundType.SYSTEM_DEFAULT,
    val messageSoundTitle: String = "Escolher do aparelho",
    val callNotificationsEnabled: Boolean = true,
    val messageNotificationsEnabled: Boolean = true,
    val phpServerUrl: String = "https://server.example"
)
