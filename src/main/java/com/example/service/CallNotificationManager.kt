package com.example.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.example.MainActivity
import com.example.R

/**
 * The ringing-call notification, and whether an app screen is visible: MainActivity sets that from
 * its onStart/onStop, and the push service reads it to leave ringing to the open app.
 */
object CallNotificationManager {
    const val ACTION_INCOMING_CALL = "com.primegran.ACTION_INCOMING_CALL"
    const val EXTRA_CALL_ID = "extra_call_id"
    const val EXTRA_CALLER_ID = "extra_caller_id"
    const val EXTRA_CALLER_NAME = "extra_caller_name"
    const val EXTRA_CALLER_AVATAR = "extra_caller_avatar"
    const val EXTRA_CALL_TYPE = "extra_call_type"

    private const val CHANNEL_ID = "incoming_calls_channel"
    private const val NOTIFICATION_ID = 4201

    @Volatile
    private var appInForeground = false

    fun setAppInForeground(visible: Boolean) {
        appInForeground = visible
    }

    fun isAppInForeground(): Boolean = appInForeground

    fun showIncomingCallNotification(
        context: Context,
        callId: String,
        callerId: String,
        callerName: String,
        callerAvatar: String,
        callType: String
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // No channel sound: RingtonePlayer rings with the user's chosen ringtone.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Chamadas", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Chamadas recebidas"
                    setSound(null, null)
                }
            )
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_INCOMING_CALL
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_CALLER_ID, callerId)
            putExtra(EXTRA_CALLER_NAME, callerName)
            putExtra(EXTRA_CALLER_AVATAR, callerAvatar)
            putExtra(EXTRA_CALL_TYPE, callType)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_call_icon_1784979903695)
            .setContentTitle(callerName.ifBlank { "Primegran" })
            .setContentText(if (callType == "VIDEO") "Chamada de video recebida" else "Chamada de voz recebida")
            .setSubText("Primegran")
            .setColor(Color.parseColor("#6F28C8"))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    fun cancelNotification(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
    }
}
