/*
 * Keeps the app's notification preferences in one private SharedPreferences file, reached through
 * the application context. It holds on/off switches for calls and messages and, for calls and for
 * messages each, a sound type plus an optional picked URI and its title. Storing a picked URI
 * writes the custom type in the same edit, so readers then use that URI. getMessageSoundUri
 * resolves the message sound to play from the stored type, and messageChannelId builds a channel
 * id from that type and URI.
 */
package com.example.service

import android.content.Context
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri

object NotificationSettings {
    private const val PREFS_NAME = "primegran_notification_settings"
    
    private const val KEY_CALLS_ENABLED = "calls_enabled"
    private const val KEY_MESSAGES_ENABLED = "messages_enabled"
    private const val KEY_RINGTONE_TYPE = "ringtone_type"
    private const val KEY_CALL_RINGTONE_URI = "call_ringtone_uri"
    private const val KEY_CALL_RINGTONE_TITLE = "call_ringtone_title"
    
    private const val KEY_MESSAGE_SOUND_TYPE = "message_sound_type"
    private const val KEY_MESSAGE_SOUND_URI = "message_sound_uri"
    private const val KEY_MESSAGE_SOUND_TITLE = "message_sound_title"

    /**
     * Each call opens the same file by name. apply() in the setters updates the in-memory copy at
     * once and writes to disk in the background, so a get right after a set in this process sees
     * the new value.
     */
    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun areCallsEnabled(context: Context): Boolean {
        // Both switches default to true, so calls and messages count as enabled until set
        // otherwise.
        return prefs(context).getBoolean(KEY_CALLS_ENABLED, true)
    }

    fun setCallsEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_CALLS_ENABLED, enabled).apply()
    }

    fun areMessagesEnabled(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_MESSAGES_ENABLED, true)
    }

    fun setMessagesEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_MESSAGES_ENABLED, enabled).apply()
    }

    // --- Call Ringtone Preferences ---
    fun getRingtoneType(context: Context): RingtoneType {
        val name = prefs(context).getString(KEY_RINGTONE_TYPE, RingtoneType.NATIVE_SYSTEM.name)
        // A missing value, or a stored name that matches no current constant, falls back to
        // NATIVE_SYSTEM instead of failing.
        return RingtoneType.entries.find { it.name == name } ?: RingtoneType.NATIVE_SYSTEM
    }

    fun setRingtoneType(context: Context, type: RingtoneType) {
        prefs(context).edit().putString(KEY_RINGTONE_TYPE, type.name).apply()
    }

    fun getCallRingtoneUri(context: Context): String? {
        return prefs(context).getString(KEY_CALL_RINGTONE_URI, null)
    }

    fun getCallRingtoneTitle(context: Context): String {
        return prefs(context).getString(KEY_CALL_RINGTONE_TITLE, "Escolher do aparelho") ?: "Escolher do aparelho"
    }

    fun setCallRingtoneUri(context: Context, uri: Uri?, title: String) {
        prefs(context).edit()
            .putString(KEY_CALL_RINGTONE_URI, uri?.toString())
            .putString(KEY_CALL_RINGTONE_TITLE, title)
            .putString(KEY_RINGTONE_TYPE, RingtoneType.CUSTOM_SOUND.name) // Picking a sound switches to the custom type
            .apply()
    }

    // --- Message Sound Preferences ---
    fun getMessageSoundType(context: Context): MessageSoundType {
        val name = prefs(context).getString(KEY_MESSAGE_SOUND_TYPE, MessageSoundType.SYSTEM_DEFAULT.name)
        return MessageSoundType.entries.find { it.name == name } ?: MessageSoundType.SYSTEM_DEFAULT
    }

    fun setMessageSoundType(context: Context, type: MessageSoundType) {
        prefs(context).edit().putString(KEY_MESSAGE_SOUND_TYPE, type.name).apply()
    }

    fun getMessageSoundUri(context: Context): String? {
        val stored = prefs(context).getString(KEY_MESSAGE_SOUND_URI, null)
        // With SYSTEM_DEFAULT any stored URI is ignored and the device's default notification
        // sound is returned, which can be null; with CUSTOM_SOUND the stored URI is returned as
        // is, or null if none was picked.
        return when (getMessageSoundType(context)) {
            MessageSoundType.SYSTEM_DEFAULT -> {
                // Default notification sound of the device.
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)?.toString()
            }
            MessageSoundType.CUSTOM_SOUND -> {
                stored
            }
        }
    }

    fun getMessageSoundTitle(context: Context): String {
        return prefs(context).getString(KEY_MESSAGE_SOUND_TITLE, "Escolher do aparelho") ?: "Escolher do aparelho"
    }

    fun setMessageSoundUri(context: Context, uri: Uri?, title: String) {
        prefs(context).edit()
            .putString(KEY_MESSAGE_SOUND_URI, uri?.toString())
            .putString(KEY_MESSAGE_SOUND_TITLE, title)
            .putString(KEY_MESSAGE_SOUND_TYPE, MessageSoundType.CUSTOM_SOUND.name)
            .apply()
    }

    // --- Dynamic Message Channel Resolver ---
    fun messageChannelId(context: Context): String {
        val type = getMessageSoundType(context)
        val uriStr = getMessageSoundUri(context) ?: ""
        // The URI string's hashCode is read as unsigned and written in hex, so the id changes
        // whenever the type or the sound changes; for example a hashCode of -1 gives ffffffff and,
        // with CUSTOM_SOUND, the id messages_channel_custom_sound_ffffffff.
        val hash = uriStr.hashCode().toUInt().toString(16)
        return "messages_channel_${type.name.lowercase()}_${hash}"
    }
}
