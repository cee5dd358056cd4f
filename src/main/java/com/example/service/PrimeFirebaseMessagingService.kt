/*
 * Turns incoming Firebase Cloud Messaging pushes and token refreshes into local effects. A
 * refreshed token is handed to FcmTokenRepository on a background coroutine. Each data message is
 * routed by its "type" key to one branch, which shows a chat, support, story or publication
 * notification, cancels a deleted message's notification and removes its stored row, or announces
 * an incoming call by broadcast, ringtone, notification and activity launch. Text and emoji chat
 * bodies are decrypted with AES-GCM under a key built from the current user id and the sender id,
 * and the plain "body" field is used when that yields nothing.
 */
package com.example.service

import android.content.Intent
import android.util.Base64
import android.util.Log
import com.example.MainActivity
import com.example.data.local.AppDatabase
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpMarkMessageDeliveredRequest
import com.example.data.repository.FcmTokenRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PrimeFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Lazy, so the database is opened only on first use, after the service has a context and
     * applicationContext is valid.
     */
    private val fcmTokenRepository: FcmTokenRepository by lazy {
        val db = AppDatabase.getInstance(applicationContext)
        FcmTokenRepository(db.userDao())
    }

    /**
     * Called by the SDK whenever the registration token changes; the repository call runs on an IO
     * coroutine so persistence and sync stay off the calling thread.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("PrimeFCM", "Novo Token FCM recebido no SDK: $token")

        // Persistir & Sincronizar Token
        CoroutineScope(Dispatchers.IO).launch {
            fcmTokenRepository.onTokenRefreshed(token)
        }
    }

    /**
     * Dispatches on the data payload's "type" value; any type not matched below falls through the
     * when and does nothing.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d("PrimeFCM", "Mensagem FCM recebida de: ${remoteMessage.from}")

        val data = remoteMessage.data
        val notification = remoteMessage.notification
        if (data.isEmpty() && notification == null) return
        // A notification-only message has an empty data map, so it has no type and is dropped here
        // even though the previous check let it through.
        val messageType = data["type"] ?: return

        when (messageType) {
            "support_message" -> {
                val title = data["title"] ?: notification?.title ?: "Suporte Primegran"
                val body = data["body"].orEmpty()
                val supportType = data["support_message_type"] ?: data["msg_type"] ?: "TEXT"
                // A missing or non-numeric id falls back to the current time in milliseconds, so
                // each such support message still gets a distinct id.
                val messageId = data["support_message_id"]?.toLongOrNull() ?: System.currentTimeMillis()
                MessageNotificationManager.showMessageNotification(
                    context = this,
                    senderName = title,
                    messageType = supportType,
                    senderId = "",
                    messageId = messageId,
                    overrideBody = body.ifBlank { "Novo pedido de suporte" },
                    senderAvatarUrl = ""
                )
            }

            "incoming_message" -> {
                val messageId = data["message_id"]?.toLongOrNull() ?: 0L
                val senderId = data["sender_id"].orEmpty()
                val receiverId = data["receiver_id"].orEmpty()
                // Resolution order for the local user is the stored session id, then the Firebase
                // Auth uid, then the receiver_id carried in the payload.
                val myId = activePrimegranUserId().ifBlank { receiverId }
                // The delivery receipt is sent before the foreground check, so delivery is
                // reported whether or not a notification is shown; it needs a positive id and a
                // known user, and any failure is swallowed by runCatching.
                if (messageId > 0L && myId.isNotBlank()) {
                    CoroutineScope(Dispatchers.IO).launch {
                        runCatching {
                            PhpApiClient.service.markMessageDelivered(
                                PhpMarkMessageDeliveredRequest(myId, messageId)
                            )
                        }
                    }
                }
                // While the app is in the foreground no system notification is posted for chat
                // messages.
                if (CallNotificationManager.isAppInForeground()) return
                val title = data["sender_name"] ?: data["title"] ?: notification?.title ?: "Primegran"
                val msgType = data["msg_type"] ?: data["message_type"] ?: "TEXT"
                // Only TEXT and EMOJI bodies are decrypted, and only when both ids are known; for
                // example msg_type "IMAGE" gives an empty result here, so the body below becomes
                // data["body"].
                val decryptedBody = if ((msgType == "TEXT" || msgType == "EMOJI") &&
                    senderId.isNotBlank() && myId.isNotBlank()
                ) {
                    decryptNotificationMessage(
                        myId = myId,
                        peerId = senderId,
                        encrypted = data["enc_payload"],
                        nonce = data["nonce"]
                    )
                } else {
                    ""
                }
                // An empty decryption result, from missing fields or a failed decrypt, falls back
                // to the server-supplied body, which may itself be empty.
                val body = decryptedBody.ifBlank {
                    data["body"].orEmpty()
                }
                val avatar = data["sender_avatar"].orEmpty()
                MessageNotificationManager.showMessageNotification(
                    context = this,
                    senderName = title,
                    messageType = msgType,
                    senderId = senderId,
                    messageId = messageId,
                    overrideBody = body,
                    senderAvatarUrl = avatar
                )
                return
            }

            "incoming_call" -> {
                // With calls disabled nothing happens at all: no broadcast, ringtone, notification
                // or activity launch.
                if (!NotificationSettings.areCallsEnabled(this)) return

                // A missing call id becomes the current time as a string, so each call still has a
                // distinct id.
                val callId = data["call_id"] ?: System.currentTimeMillis().toString()
                val callerId = data["caller_id"] ?: "usr_unknown"
                val callerName = data["caller_name"]
                    ?: notification?.title
                    ?: "Usuario Primegran"
                val callerAvatar = data["caller_avatar"]
                    ?: "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?w=400"
                val callType = data["call_type"] ?: "VIDEO"

                // setPackage limits delivery to receivers inside this app; the broadcast goes out
                // before the foreground check so an open screen can react to the call.
                val intent = Intent(CallNotificationManager.ACTION_INCOMING_CALL).apply {
                    setPackage(packageName)
                    putExtra(CallNotificationManager.EXTRA_CALL_ID, callId)
                    putExtra(CallNotificationManager.EXTRA_CALLER_ID, callerId)
                    putExtra(CallNotificationManager.EXTRA_CALLER_NAME, callerName)
                    putExtra(CallNotificationManager.EXTRA_CALLER_AVATAR, callerAvatar)
                    putExtra(CallNotificationManager.EXTRA_CALL_TYPE, callType)
                }
                sendBroadcast(intent)

                // In the foreground the broadcast is the only signal; the ringtone, notification
                // and activity launch below happen only in the background.
                if (CallNotificationManager.isAppInForeground()) return

                RingtonePlayer.playRingtone(this, NotificationSettings.getRingtoneType(this))
                CallNotificationManager.showIncomingCallNotification(
                    context = this,
                    callId = callId,
                    callerId = callerId,
                    callerName = callerName,
                    callerAvatar = callerAvatar,
                    callType = callType
                )

                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, which then receives
                // this intent through onNewIntent.
                val callIntent = Intent(this, MainActivity::class.java).apply {
                    action = CallNotificationManager.ACTION_INCOMING_CALL
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra(CallNotificationManager.EXTRA_CALL_ID, callId)
                    putExtra(CallNotificationManager.EXTRA_CALLER_ID, callerId)
                    putExtra(CallNotificationManager.EXTRA_CALLER_NAME, callerName)
                    putExtra(CallNotificationManager.EXTRA_CALLER_AVATAR, callerAvatar)
                    putExtra(CallNotificationManager.EXTRA_CALL_TYPE, callType)
                }

                // The launch can be refused or throw when started from the background; the error
                // is only logged, and the ringtone and notification already started stay active.
                try {
                    startActivity(callIntent)
                } catch (e: Exception) {
                    Log.e("PrimeFCM", "Nao foi possivel abrir tela de chamada: ${e.message}", e)
                }
            }

            "story_interaction" -> {
                val senderName = data["sender_name"] ?: data["title"] ?: notification?.title ?: "Primegran"
                val senderId = data["sender_id"].orEmpty()
                // A missing or non-numeric story id falls back to the current time in
                // milliseconds.
                val storyId = data["story_id"]?.toLongOrNull() ?: System.currentTimeMillis()
                // A missing body and a blank body both become the default text.
                val body = data["body"]?.ifBlank { "interagiu com seu story" } ?: "interagiu com seu story"
                MessageNotificationManager.showMessageNotification(
                    context = this,
                    senderName = senderName,
                    messageType = "TEXT",
                    senderId = senderId,
                    messageId = storyId,
                    overrideBody = body
                )
            }

            "message_delete" -> {
                // Zero marks a missing or invalid id; the stored row is deleted only for a
                // positive id, and failures are ignored.
                val messageId = data["message_id"]?.toLongOrNull() ?: 0L
                if (messageId > 0L) {
                    CoroutineScope(Dispatchers.IO).launch {
                        runCatching {
                            AppDatabase.getInstance(applicationContext)
                                .messageDao()
                                .delete(messageId)
                        }
                    }
                }
                // Cancellation runs even when the id is 0, and is matched by sender id, sender
                // name and message id.
                MessageNotificationManager.cancelMessageNotification(
                    context = this,
                    senderId = data["sender_id"].orEmpty(),
                    senderName = data["sender_name"].orEmpty(),
                    messageId = messageId
                )
            }

            "publication_interaction" -> {
                val senderName = data["sender_name"] ?: data["title"] ?: notification?.title ?: "Primegran"
                val senderId = data["sender_id"].orEmpty()
                // Missing or non-numeric publication and comment ids become 0.
                val publicationId = data["publication_id"]?.toLongOrNull() ?: 0L
                val commentId = data["comment_id"]?.toLongOrNull() ?: 0L
                val body = data["body"]?.ifBlank { "interagiu com sua publicacao" } ?: "interagiu com sua publicacao"
                val avatar = data["sender_avatar"].orEmpty()
                MessageNotificationManager.showPublicationNotification(
                    context = this,
                    senderName = senderName,
                    senderId = senderId,
                    publicationId = publicationId,
                    commentId = commentId,
                    body = body,
                    senderAvatarUrl = avatar
                )
            }
        }
    }

    /**
     * Returns the plaintext, or "" when either field is missing or blank or when anything fails,
     * such as invalid Base64, a wrong key or a GCM tag mismatch. The nonce is Base64-decoded and
     * used as the GCM IV with a 128-bit tag, and doFinal checks the tag before any plaintext is
     * returned.
     */
    private fun decryptNotificationMessage(
        myId: String,
        peerId: String,
        encrypted: String?,
        nonce: String?
    ): String {
        if (encrypted.isNullOrBlank() || nonce.isNullOrBlank()) return ""
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(sharedMessageKey(myId, peerId), "AES"),
                GCMParameterSpec(128, Base64.decode(nonce, Base64.NO_WRAP))
            )
            String(
                cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)),
                Charsets.UTF_8
            )
        } catch (error: Exception) {
            Log.e("PrimeFCM", "Falha ao descriptografar notificacao: ${error.message}")
            ""
        }
    }

    /**
     * A blank stored id counts as absent; the result is "" when neither the session preferences
     * nor Firebase Auth hold a user.
     */
    private fun activePrimegranUserId(): String {
        val prefs = getSharedPreferences("primegran_session", MODE_PRIVATE)
        val storedId = prefs.getString("active_user_id", null).orEmpty()
        if (storedId.isNotBlank()) return storedId
        return FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
    }

    // Both peers derive the same key: SHA-256 over the sorted pair of user ids
    private fun sharedMessageKey(myId: String, peerId: String): ByteArray =
        MessageCrypto.sharedMessageKey(myId, peerId)
}
