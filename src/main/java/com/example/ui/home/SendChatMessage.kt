/*
 * Sends one chat message on the IO dispatcher and returns every failure from any step as a failed
 * Result rather than throwing. The text is sealed first, and the sealed pair fills the payload and
 * nonce of the send request. The stored message the server returns supplies the ids that the push
 * and the realtime frame carry, so storing must succeed before either later step runs.
 */
package com.example.ui.home

import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpMessageDto
import com.example.data.remote.PhpNotifyMessageRequest
import com.example.data.remote.PhpSendMessageRequest
import com.example.data.remote.PrimeRealtimeClient
import com.example.service.MessageCrypto
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends one message to [receiverId] the way the chat does: the text is encrypted for the pair,
 * stored with send_message.php, pushed with notify_message.php (a failed push doesn't fail the
 * send) and announced with a realtime message_changed "sent" frame. Returns the stored message.
 */
suspend fun sendChatMessage(
    sender: UserEntity,
    receiverId: String,
    text: String?,
    messageType: String = "TEXT",
    mediaUrl: String? = null,
    mediaMime: String? = null,
    mediaSize: Long? = null,
    replyToMessageId: Long? = null,
): Result<PhpMessageDto> = withContext(Dispatchers.IO) {
    runCatching {
        // Null or empty text skips encryption, so payload and nonce both go as null, as for a
        // media-only message; the pair's first element is the payload and the second the nonce.
        val sealed = text?.takeIf { it.isNotEmpty() }?.let { MessageCrypto.encrypt(it, sender.id, receiverId) }
        val response = PhpApiClient.service.sendMessage(
            PhpSendMessageRequest(
                senderId = sender.id,
                receiverId = receiverId,
                clientMessageId = UUID.randomUUID().toString(),
                messageType = messageType,
                encryptedPayload = sealed?.first,
                mediaUrl = mediaUrl,
                mediaMime = mediaMime,
                mediaSize = mediaSize,
                nonce = sealed?.second,
                replyToMessageId = replyToMessageId
            )
        )
        val body = response.body()
        val message = body?.data
        // The send counts only when HTTP succeeded, success is exactly true and data is present; a
        // null body, a false or missing flag, or missing data all throw through error, which the
        // outer runCatching turns into a failed Result carrying the server's message or the
        // fallback text.
        if (!response.isSuccessful || body?.success != true || message == null) {
            error(body?.message ?: "Não foi possível enviar a mensagem")
        }
        // This inner runCatching swallows any failure of the push, and its result is discarded, so
        // the send still succeeds.
        runCatching {
            PhpApiClient.service.notifyMessage(
                PhpNotifyMessageRequest(sender.id, receiverId, message.id, message.conversationId, messageType)
            )
        }
        // This call is outside the inner runCatching, so if it throws, the whole Result fails even
        // though the message is already stored; preview carries the plain text only for TEXT
        // messages.
        PrimeRealtimeClient.sendMessageChanged(
            senderId = sender.id,
            receiverId = receiverId,
            conversationId = message.conversationId,
            messageId = message.id,
            action = "sent",
            senderName = sender.name,
            messageType = messageType,
            preview = text?.takeIf { messageType == "TEXT" },
            senderAvatar = sender.avatarUrl
        )
        message
    }
}
