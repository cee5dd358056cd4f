/*
 * Shows one grouped notification per conversation and separate notifications for publication
 * activity. showMessageNotification records each message in in-memory per-thread history,
 * optionally fetches the sender avatar on a background thread, and then calls
 * showMessageNotificationInternal. That method rebuilds the whole notification from a copy of the
 * history taken under the shared lock. cancelMessageNotification removes lines and either cancels
 * the notification or reposts the rest quietly. Publication notifications keep no history and
 * share only the channel, the id hashing and the avatar loader.
 */
package com.example.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.example.MainActivity
import com.example.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * Keeps up to six recent lines per conversation, plus the last avatar fetched and sender name shown
 * for it, in memory for the life of the process. The maps are guarded by the lock on messagesBySender.
 */
object MessageNotificationManager {
    /**
     * Set as the intent action when a message notification is tapped, so the activity can tell
     * message taps from publication taps.
     */
    const val ACTION_OPEN_MESSAGES = "com.primegran.ACTION_OPEN_MESSAGES"
    const val ACTION_OPEN_PUBLICATION = "com.primegran.ACTION_OPEN_PUBLICATION"

    /**
     * Lines are kept oldest first and keyed by thread key, which is the sender id, else the sender
     * name, else a fixed fallback.
     */
    private val messagesBySender = LinkedHashMap<String, MutableList<NotificationLine>>()
    /**
     * A thread may map to null when an avatar fetch failed, and later posts without a URL reuse
     * that value.
     */
    private val avatarsBySender = LinkedHashMap<String, Bitmap?>()
    /**
     * Holds the last non-blank sender name per thread, so reposts after a delete by id alone can
     * still show it.
     */
    private val namesBySender = LinkedHashMap<String, String>()

    fun showMessageNotification(
        context: Context,
        senderName: String,
        messageType: String,
        senderId: String = "",
        messageId: Long = 0L,
        overrideBody: String = "",
        senderAvatarUrl: String = ""
    ) {
        // Returns before the history is touched, so messages that arrive while notifications are
        // off are never recorded.
        if (!NotificationSettings.areMessagesEnabled(context)) return

        val body = messageBody(messageType, overrideBody)
        // For example, an empty senderId with the name "Ana" groups under "Ana", and both blank
        // fall back to the fixed key.
        val threadKey = senderId.ifBlank { senderName.ifBlank { "primegran" } }

        synchronized(messagesBySender) {
            val current = messagesBySender.getOrPut(threadKey) { mutableListOf() }
            if (senderName.isNotBlank()) namesBySender[threadKey] = senderName
            // A message redelivered with the same positive id replaces its old line and moves to
            // the end, but a zero id never deduplicates.
            current.removeAll { messageId > 0L && it.messageId == messageId }
            current += NotificationLine(messageId = messageId, body = body, at = System.currentTimeMillis())
            // A seventh line drops the oldest, so at most six are shown.
            while (current.size > 6) {
                current.removeAt(0)
            }
        }

        if (senderAvatarUrl.isNotBlank()) {
            // The avatar is fetched off the calling thread because it is network I/O, and the
            // application context is used because the post happens later from this thread.
            Thread {
                val bitmap = loadBitmapFromUrl(senderAvatarUrl)
                synchronized(messagesBySender) { avatarsBySender[threadKey] = bitmap }
                showMessageNotificationInternal(context.applicationContext, senderName, senderId, messageId, body, bitmap, threadKey)
            }.start()
        } else {
            // Without a URL, the avatar cached for this thread from an earlier fetch is reused, or
            // null if none was fetched.
            synchronized(messagesBySender) { avatarsBySender[threadKey] }.let { bitmap ->
                showMessageNotificationInternal(context, senderName, senderId, messageId, body, bitmap, threadKey)
            }
        }
    }

    private fun showMessageNotificationInternal(
        context: Context,
        senderName: String,
        senderId: String,
        messageId: Long,
        body: String,
        senderAvatar: Bitmap?,
        threadKey: String,
        repost: Boolean = false
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannel(context)

        val channelId = NotificationSettings.messageChannelId(context)
        val soundUri = NotificationSettings.getMessageSoundUri(context)?.let { Uri.parse(it) }

        // The history is copied under the lock so the notification is built without holding it,
        // even if another thread changes the list.
        val currentLines = synchronized(messagesBySender) { messagesBySender[threadKey]?.toList().orEmpty() }
        // Falls back to the passed body only when the thread's history is empty or gone.
        val latestBody = currentLines.lastOrNull()?.body ?: body
        val notificationId = notificationIdFor(threadKey)

        // Clears any notification posted under an id taken from the message id, so only the
        // per-thread notification remains.
        if (messageId > 0L) {
            manager.cancel((messageId % Int.MAX_VALUE).toInt())
        }
        // When the thread key is the sender name, this cancels the thread's own notification just
        // before notify posts it again.
        if (senderName.isNotBlank()) {
            manager.cancel(notificationIdFor(senderName))
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_OPEN_MESSAGES
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("sender_id", senderId)
            putExtra("message_id", messageId)
        }
        // Using the notification id as the request code gives each thread its own PendingIntent,
        // and FLAG_UPDATE_CURRENT swaps in the latest sender and message extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The same Person is the author of every line, because only one sender's messages are
        // stored per thread.
        val person = Person.Builder()
            .setName(senderName.ifBlank { "Primegran" })
            .apply {
                senderAvatar?.let { setIcon(IconCompat.createWithBitmap(it)) }
            }
            .setImportant(true)
            .build()

        // also, not apply: MessagingStyle has a member apply(...) that a lambda would resolve to.
        val style = NotificationCompat.MessagingStyle(person).also { messagingStyle ->
            currentLines.forEach { line ->
                messagingStyle.addMessage(line.body, line.at, person)
            }
        }

        // setOnlyAlertOnce is true from the second line on and for reposts, so only a thread's
        // first line asks to alert again while the notification stays posted.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(senderName.ifBlank { "Primegran" })
            .setContentText(latestBody)
            .setSubText("Primegran")
            .setNumber(currentLines.size)
            .setGroup("primegran_messages_${threadKey}")
            .setColor(Color.parseColor("#6F28C8"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(repost || currentLines.size > 1)
            .setSound(soundUri)
            .setStyle(style)

        senderAvatar?.let { builder.setLargeIcon(it) }

        // Posting under the thread's fixed id replaces the previous notification for that
        // conversation.
        manager.notify(notificationId, builder.build())
    }

    /**
     * A messageId of zero or less clears the whole thread, and a positive one removes only the
     * matching line.
     */
    fun cancelMessageNotification(
        context: Context,
        senderId: String = "",
        senderName: String = "",
        messageId: Long = 0L
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (messageId > 0L) {
            manager.cancel((messageId % Int.MAX_VALUE).toInt())
        }

        // Both the id and the name are tried as thread keys, because a thread may have been keyed
        // by either one. With both blank the method returns after the per-message cancel.
        val keys = listOf(senderId, senderName)
            .filter { it.isNotBlank() }
            .distinct()
            .ifEmpty { return }

        keys.forEach { threadKey ->
            val remaining = synchronized(messagesBySender) {
                // A key with no stored thread yields null, so the notification under that key is
                // still cancelled.
                val lines = messagesBySender[threadKey] ?: return@synchronized null
                lines.removeAll { messageId <= 0L || it.messageId == messageId }
                if (lines.isEmpty()) {
                    messagesBySender.remove(threadKey)
                    null
                } else {
                    lines.toList()
                }
            }

            if (remaining == null) {
                manager.cancel(notificationIdFor(threadKey))
            } else {
                // A delete that names only the sender id keeps the name the conversation was shown with.
                val displayName = senderName.ifBlank { synchronized(messagesBySender) { namesBySender[threadKey] } ?: "Primegran" }
                // The newest remaining line supplies the message id for the reposted intent
                // extras.
                val latestMessageId = remaining.lastOrNull()?.messageId ?: 0L
                val latestBodyText = remaining.lastOrNull()?.body.orEmpty()
                // Recarregar avatar do cache se existir
                val currentAvatar = synchronized(messagesBySender) { avatarsBySender[threadKey] }
                // The repost flag keeps the reduced notification from sounding again.
                showMessageNotificationInternal(context, displayName, senderId, latestMessageId, latestBodyText, currentAvatar, threadKey, repost = true)
            }
        }
    }

    /**
     * Publication notifications keep no history, so each post stands alone and is replaced only by
     * one with the same id.
     */
    fun showPublicationNotification(
        context: Context,
        senderName: String,
        senderId: String,
        publicationId: Long,
        commentId: Long = 0L,
        body: String,
        senderAvatarUrl: String = ""
    ) {
        if (!NotificationSettings.areMessagesEnabled(context)) return

        // For example, publication 42 with comment 7 hashes "publication_42_7", and without a
        // comment it hashes "publication_42", so each comment gets its own notification.
        val notificationId = notificationIdFor("publication_${publicationId}${if (commentId > 0L) "_$commentId" else ""}")
        val intent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_OPEN_PUBLICATION
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("publication_id", publicationId)
            putExtra("comment_id", commentId)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The intent and id are built before the fetch, so the background thread only adds the
        // avatar and posts.
        if (senderAvatarUrl.isNotBlank()) {
            Thread {
                val bitmap = loadBitmapFromUrl(senderAvatarUrl)
                postPublicationNotification(context, senderName, body, pendingIntent, notificationId, bitmap)
            }.start()
        } else {
            postPublicationNotification(context, senderName, body, pendingIntent, notificationId, null)
        }
    }

    private fun postPublicationNotification(
        context: Context,
        title: String,
        text: String,
        pendingIntent: PendingIntent,
        notificationId: Int,
        avatar: Bitmap?
    ) {
        val builder = NotificationCompat.Builder(context, NotificationSettings.messageChannelId(context))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title.ifBlank { "Primegran" })
            .setContentText(text)
            .setSubText("Primegran")
            .setColor(Color.parseColor("#6F28C8"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        avatar?.let { builder.setLargeIcon(it) }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel must exist on API 26 and up before notify, or the notification is not shown
        // there.
        ensureChannel(context)
        manager.notify(notificationId, builder.build())
    }

    /**
     * A non-blank override always wins, and unknown types get the generic text.
     */
    private fun messageBody(messageType: String, overrideBody: String): String {
        if (overrideBody.isNotBlank()) return overrideBody
        return when (messageType) {
            "AUDIO" -> "Mensagem de audio"
            "IMAGE" -> "Foto"
            "VIDEO" -> "Video"
            else -> "Nova mensagem"
        }
    }

    /**
     * Masking to 28 bits keeps the value non-negative, and the offset moves ids into 100000 to
     * 268535455.
     */
    private fun notificationIdFor(threadKey: String): Int {
        return (threadKey.hashCode() and 0x0FFFFFFF) + 100000
    }

    /**
     * On API 26 and up, recreating an existing channel id leaves its sound and importance as first
     * created. A new sound therefore takes effect only under a different id from messageChannelId.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = NotificationSettings.messageChannelId(context)
        val soundUri = NotificationSettings.getMessageSoundUri(context)?.let { Uri.parse(it) }

        val channel = NotificationChannel(
            channelId,
            "Mensagens",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificacoes de novas mensagens"
            soundUri?.let {
                setSound(
                    it,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Any failure, including a timeout after 3.5 seconds on connect or read, gives null.
     * decodeStream also gives null for data it cannot decode, and use closes the stream.
     */
    private fun loadBitmapFromUrl(url: String): Bitmap? {
        return runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 3500
            connection.readTimeout = 3500
            connection.doInput = true
            connection.inputStream.use(BitmapFactory::decodeStream)
        }.getOrNull()
    }

    /**
     * at is the wall-clock time in milliseconds that MessagingStyle shows for the line.
     */
    private data class NotificationLine(
        val messageId: Long,
        val body: String,
        val at: Long
    )
}
