/*
 * Keeps the chat screen's message list, a Compose state of PhpMessageDto sorted by id, in step
 * with the server and with the Room cache under the conversation key, and sends text and media
 * messages. Refresh either reloads the newest page or fetches what came after the highest shown
 * id, then caches it, marks incoming messages delivered and read, and may play the message sound.
 * Loading older pages, deleting, clearing and sending all change the same caller-owned
 * MutableState holders, and delete, clear and send then run a refresh that skips the throttle. The
 * throttle map is top-level, so every refresh of a conversation key shares it. Media goes through
 * sendMediaMessage, which uploads the file with progress and then sends a message that points at
 * the uploaded media.
 */
package com.example.ui.home

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.data.local.MessageDao
import com.example.data.local.MessageEntity
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpClearConversationRequest
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PhpDeleteMessageRequest
import com.example.data.remote.PhpMarkMessageDeliveredRequest
import com.example.data.remote.PhpMarkMessagesReadRequest
import com.example.data.remote.PhpMessageDto
import com.example.data.remote.PrimeRealtimeClient
import com.example.service.NotificationSettings
import com.example.service.RingtonePlayer

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

/**
 * Upload progress for the UI: while bytes are written it is driven by updateUploadProgress, then
 * set to 0.9 with a "sending" label once the upload is done and the message itself is being sent,
 * and it is cleared to null when the attempt ends.
 */
data class MessageUploadState(val type: String, val fraction: Float, val label: String)

/**
 * Page size for newer pages, older pages and the offline fallback read from Room.
 */
internal const val MESSAGE_PAGE_SIZE = 50
/**
 * Minimum gap between two throttled refreshes of one conversation key. Example: last refresh at
 * t=1000 ms and a new call at t=1250 ms gives wait = 1000 + 400 - 1250 = 150 ms.
 */
private const val REFRESH_THROTTLE_MS = 400L
/**
 * Concurrent map because refreshes of several chats may run in different coroutines at the same
 * time.
 */
private val lastRefreshAt = ConcurrentHashMap<String, Long>()

/** The Room key of a 1:1 chat: the same for both peers. */
internal fun chatConversationKey(myId: String, peerId: String): String = listOf(myId, peerId).sorted().joinToString(":")

/**
 * An unknown type maps to the generic file label, and so does "FILE". sendMediaMessage lowercases
 * this label to build its "sending" text.
 */
internal fun previewForType(messageType: String): String = when (messageType) {
    "AUDIO" -> "Áudio"
    "IMAGE" -> "Foto"
    "VIDEO" -> "Vídeo"
    "TEXT" -> "Mensagem"
    else -> "Arquivo"
}

/**
 * Only the top-level prefix is checked, so "image/png" gives IMAGE, and an empty or unknown mime
 * gives FILE.
 */
internal fun messageTypeForMime(mime: String): String = when {
    mime.startsWith("image/") -> "IMAGE"
    mime.startsWith("video/") -> "VIDEO"
    mime.startsWith("audio/") -> "AUDIO"
    else -> "FILE"
}

/**
 * Arguments are positional, so their order must follow the PhpMessageDto constructor. The cache's
 * conversation key and local media path are left out.
 */
internal fun MessageEntity.toDto() = PhpMessageDto(
    id, conversationId, clientMessageId, senderId, receiverId, messageType, encryptedPayload, mediaUrl, mediaMime,
    mediaSize, encryptionVersion, nonce, status, replyToMessageId, createdAt, deliveredAt, readAt, mediaDownloadedAt
)

// REPLACE rewrites the row, so the path of media already saved here is carried over.
private suspend fun cacheMessages(messageDao: MessageDao, conversationKey: String, list: List<PhpMessageDto>) {
    // The DAO is asked for a saved local path only when the message has a mediaUrl, so rows
    // without media are always written with a null path.
    messageDao.upsert(list.map { m ->
        MessageEntity(
            m.id, m.conversationId, conversationKey, m.clientMessageId, m.senderId, m.receiverId, m.messageType,
            m.encryptedPayload, m.mediaUrl, m.mediaMime, m.mediaSize, m.encryptionVersion, m.nonce, m.status,
            m.replyToMessageId, m.createdAt, m.deliveredAt, m.readAt, m.mediaDownloadedAt,
            m.mediaUrl?.let { messageDao.getLocalMediaPath(m.id) }
        )
    })
}

/**
 * Union by id. On a duplicate id the entry from b wins, because associateBy keeps the last one.
 * Example: a = [1, 2], b = [2', 3] gives [1, 2', 3].
 */
private fun merge(a: List<PhpMessageDto>, b: List<PhpMessageDto>) = (a + b).associateBy { it.id }.values.sortedBy { it.id }

/**
 * The first load takes the newest page; later ones fetch what came after the last id. Incoming
 * messages are marked delivered and read, and a new one plays the message sound when asked.
 */
internal suspend fun chatViewRefreshMessages(
    currentUser: UserEntity,
    conversation: PhpConversationDto,
    hasLoadedServerMessages: MutableState<Boolean>,
    messages: MutableState<List<PhpMessageDto>>,
    hasMoreBefore: MutableState<Boolean>,
    messageDao: MessageDao,
    conversationKey: String,
    hasLoadedMessagesForFeedback: MutableState<Boolean>,
    lastIncomingSeenForFeedback: MutableState<Long>,
    context: Context,
    notifyIncoming: Boolean = false,
    bypassConversationThrottle: Boolean = false,
) {
    // Delete, clear and send pass the bypass so that their result shows up at once, without
    // waiting behind a refresh that just ran.
    if (!bypassConversationThrottle) {
        val wait = (lastRefreshAt[conversationKey] ?: 0L) + REFRESH_THROTTLE_MS - System.currentTimeMillis()
        if (wait > 0) delay(wait)
    }
    // The time is recorded before the request, so a call arriving during this fetch already waits
    // for it.
    lastRefreshAt[conversationKey] = System.currentTimeMillis()
    // Until a server load has happened, afterId is 0 and the newest page is fetched even if cached
    // rows are on screen. An empty list also gives 0.
    val afterId = if (hasLoadedServerMessages.value) messages.value.maxOfOrNull { it.id } ?: 0L else 0L
    val response = runCatching {
        PhpApiClient.service.getMessages(currentUser.id, conversation.peerId, afterId = afterId, limit = MESSAGE_PAGE_SIZE)
    }.getOrNull()
    // A thrown request, a non-2xx status or success = false ends the refresh here. The list and
    // the feedback state stay unchanged.
    val page = response?.body()?.takeIf { response.isSuccessful && it.success }?.data ?: return
    val fresh = page.messages
    // The page is written to Room before the screen state changes, so the cache holds at least
    // what is shown.
    cacheMessages(messageDao, conversationKey, fresh)
    if (afterId == 0L) {
        // Cached rows inside the page's range that the server no longer has were deleted meanwhile.
        val firstId = fresh.firstOrNull()?.id ?: 0L
        val ids = fresh.map { it.id }.toSet()
        // Example: shown [10, 11, 12] and a page [11, 13] gives firstId = 11, so 12 is deleted. If
        // the page is empty, firstId is 0 and every shown row is deleted from Room.
        messages.value.filter { it.id >= firstId && it.id !in ids }.forEach { messageDao.delete(it.id) }
        // A full load replaces the list, so shown rows older than the page disappear from view.
        // They are not deleted from Room when they fall below firstId.
        messages.value = fresh.sortedBy { it.id }
        // hasMoreBefore changes only on a full load. An afterId fetch cannot tell anything about
        // older history.
        hasMoreBefore.value = page.hasMoreBefore
    } else {
        messages.value = merge(messages.value, fresh)
    }
    hasLoadedServerMessages.value = true
    // Incoming means addressed to the current user. Only these get delivery and read marks and
    // trigger the sound.
    val incoming = fresh.filter { it.receiverId == currentUser.id }
    incoming.filter { it.deliveredAt == null }.forEach {
        // One request per undelivered message, and each failure is ignored, so one bad call does
        // not stop the rest.
        runCatching { PhpApiClient.service.markMessageDelivered(PhpMarkMessageDeliveredRequest(currentUser.id, it.id)) }
    }
    // A single read mark is sent, naming the last unread incoming message in page order. The
    // realtime event goes out even if the HTTP call failed.
    incoming.lastOrNull { it.readAt == null }?.let { last ->
        runCatching { PhpApiClient.service.markMessagesRead(PhpMarkMessagesReadRequest(currentUser.id, conversation.peerId, last.id)) }
        PrimeRealtimeClient.sendRead(currentUser.id, conversation.peerId, last.conversationId, last.id)
    }
    val newestIncoming = incoming.maxOfOrNull { it.id } ?: 0L
    // No sound on the first refresh, because hasLoadedMessagesForFeedback is still false then, so
    // opening a chat is silent. Example: last seen 40 and incoming 41 and 42 play the sound once.
    if (notifyIncoming && hasLoadedMessagesForFeedback.value && newestIncoming > lastIncomingSeenForFeedback.value &&
        NotificationSettings.areMessagesEnabled(context)
    ) {
        RingtonePlayer.playMessageSound(context, NotificationSettings.getMessageSoundType(context))
    }
    // The watermark only moves up, so a page of older ids can't make the same messages ring again.
    if (newestIncoming > lastIncomingSeenForFeedback.value) lastIncomingSeenForFeedback.value = newestIncoming
    hasLoadedMessagesForFeedback.value = true
}

/** The page before the oldest message shown; offline, the older cached rows stand in. */
internal suspend fun chatViewLoadOlderMessages(
    isLoadingOlder: MutableState<Boolean>,
    hasMoreBefore: MutableState<Boolean>,
    messages: MutableState<List<PhpMessageDto>>,
    messageDao: MessageDao,
    conversationKey: String,
    currentUser: UserEntity,
    conversation: PhpConversationDto,
) {
    // With nothing shown there is no anchor id, so nothing is loaded.
    val oldest = messages.value.minOfOrNull { it.id } ?: return
    // The flag stops overlapping loads from repeated scroll triggers.
    if (isLoadingOlder.value || !hasMoreBefore.value) return
    isLoadingOlder.value = true
    try {
        val response = runCatching {
            PhpApiClient.service.getMessages(currentUser.id, conversation.peerId, beforeId = oldest, limit = MESSAGE_PAGE_SIZE)
        }.getOrNull()
        val page = response?.body()?.takeIf { response.isSuccessful && it.success }?.data
        if (page != null) {
            cacheMessages(messageDao, conversationKey, page.messages)
            // The page is merged in even where it overlaps the list. For a shared id the shown
            // copy is kept, because it is the second argument.
            messages.value = merge(page.messages, messages.value)
            hasMoreBefore.value = page.hasMoreBefore
        } else {
            // The offline fallback leaves hasMoreBefore as it was. If the cache has nothing older,
            // the list is unchanged.
            messages.value = merge(messageDao.getBefore(conversationKey, oldest, MESSAGE_PAGE_SIZE).map { it.toDto() }, messages.value)
        }
    } finally {
        // Reset in finally, so a cancelled load doesn't leave the flag stuck on.
        isLoadingOlder.value = false
    }
}

/**
 * Returns true only when the request did not throw, the status was 2xx and the body reported
 * success. The cache and screen change only after that.
 */
private suspend fun deleteOne(
    currentUser: UserEntity,
    messageDao: MessageDao,
    conversation: PhpConversationDto,
    messages: MutableState<List<PhpMessageDto>>,
    selectedMessageIds: MutableState<Set<Long>>,
    sendError: MutableState<String>,
    message: PhpMessageDto,
    scope: String,
): Boolean {
    val response = runCatching {
        PhpApiClient.service.deleteMessage(PhpDeleteMessageRequest(currentUser.id, message.id, scope))
    }.getOrNull()
    if (response?.isSuccessful != true || response.body()?.success != true) {
        // The server's message is used when it is not blank, otherwise a fixed text.
        sendError.value = response?.body()?.message?.ifBlank { null } ?: "Não foi possível apagar a mensagem"
        return false
    }
    messageDao.delete(message.id)
    messages.value = messages.value.filterNot { it.id == message.id }
    // The id is also removed from the selection, so a later bulk delete won't send it again.
    selectedMessageIds.value = selectedMessageIds.value - message.id
    // Only a delete for everyone concerns the peer's copy.
    if (scope == "everyone") {
        PrimeRealtimeClient.sendMessageChanged(currentUser.id, conversation.peerId, message.conversationId, message.id, "delete")
    }
    return true
}

internal suspend fun chatViewDeleteMessage(
    currentUser: UserEntity,
    messageDao: MessageDao,
    context: Context,
    conversation: PhpConversationDto,
    messages: MutableState<List<PhpMessageDto>>,
    selectedMessageIds: MutableState<Set<Long>>,
    hasLoadedServerMessages: MutableState<Boolean>,
    hasMoreBefore: MutableState<Boolean>,
    conversationKey: String,
    hasLoadedMessagesForFeedback: MutableState<Boolean>,
    lastIncomingSeenForFeedback: MutableState<Long>,
    sendError: MutableState<String>,
    message: PhpMessageDto,
    scope: String,
) {
    // A failed delete skips the refresh and leaves sendError for the UI.
    if (deleteOne(currentUser, messageDao, conversation, messages, selectedMessageIds, sendError, message, scope)) {
        chatViewRefreshMessages(
            currentUser, conversation, hasLoadedServerMessages, messages, hasMoreBefore, messageDao, conversationKey,
            hasLoadedMessagesForFeedback, lastIncomingSeenForFeedback, context, bypassConversationThrottle = true,
        )
    }
}

internal suspend fun chatViewDeleteSelectedMessages(
    selectedMessages: List<PhpMessageDto>,
    selectedMessageIds: MutableState<Set<Long>>,
    currentUser: UserEntity,
    messageDao: MessageDao,
    context: Context,
    conversation: PhpConversationDto,
    messages: MutableState<List<PhpMessageDto>>,
    hasLoadedServerMessages: MutableState<Boolean>,
    hasMoreBefore: MutableState<Boolean>,
    conversationKey: String,
    hasLoadedMessagesForFeedback: MutableState<Boolean>,
    lastIncomingSeenForFeedback: MutableState<Long>,
    sendError: MutableState<String>,
    scope: String,
) {
    // Deletes run one after another. A failure only sets sendError, so later deletes still run and
    // the last error wins.
    selectedMessages.forEach { deleteOne(currentUser, messageDao, conversation, messages, selectedMessageIds, sendError, it, scope) }
    // The selection is cleared even if some deletes failed.
    selectedMessageIds.value = emptySet()
    chatViewRefreshMessages(
        currentUser, conversation, hasLoadedServerMessages, messages, hasMoreBefore, messageDao, conversationKey,
        hasLoadedMessagesForFeedback, lastIncomingSeenForFeedback, context, bypassConversationThrottle = true,
    )
}

internal suspend fun chatViewClearConversation(
    currentUser: UserEntity,
    conversation: PhpConversationDto,
    messageDao: MessageDao,
    conversationKey: String,
    messages: MutableState<List<PhpMessageDto>>,
    hasLoadedServerMessages: MutableState<Boolean>,
    hasMoreBefore: MutableState<Boolean>,
    hasLoadedMessagesForFeedback: MutableState<Boolean>,
    lastIncomingSeenForFeedback: MutableState<Long>,
    context: Context,
    sendError: MutableState<String>,
) {
    val response = runCatching {
        PhpApiClient.service.clearConversation(PhpClearConversationRequest(currentUser.id, conversation.peerId))
    }.getOrNull()
    if (response?.isSuccessful != true || response.body()?.success != true) {
        sendError.value = response?.body()?.message?.ifBlank { null } ?: "Não foi possível limpar a conversa"
        return
    }
    // The local copy is removed only after the server confirms the clear.
    messageDao.deleteConversation(conversationKey)
    messages.value = emptyList()
    hasMoreBefore.value = false
    // This reset makes the following refresh use afterId 0, so it reloads the newest page rather
    // than fetching after an id that no longer exists.
    hasLoadedServerMessages.value = false
    // Sent with no message id, because the event covers the whole conversation.
    PrimeRealtimeClient.sendMessageChanged(currentUser.id, conversation.peerId, conversation.conversationId, null, "clear")
    chatViewRefreshMessages(
        currentUser, conversation, hasLoadedServerMessages, messages, hasMoreBefore, messageDao, conversationKey,
        hasLoadedMessagesForFeedback, lastIncomingSeenForFeedback, context, bypassConversationThrottle = true,
    )
}

// The refresh runs first so that messages that came in before this one are fetched as well.
private suspend fun showSentMessage(
    sent: PhpMessageDto,
    currentUser: UserEntity,
    conversation: PhpConversationDto,
    hasLoadedServerMessages: MutableState<Boolean>,
    messages: MutableState<List<PhpMessageDto>>,
    hasMoreBefore: MutableState<Boolean>,
    messageDao: MessageDao,
    conversationKey: String,
    hasLoadedMessagesForFeedback: MutableState<Boolean>,
    lastIncomingSeenForFeedback: MutableState<Long>,
    context: Context,
) {
    // The sent message is cached first, so it is stored even if the refresh fails.
    cacheMessages(messageDao, conversationKey, listOf(sent))
    chatViewRefreshMessages(
        currentUser, conversation, hasLoadedServerMessages, messages, hasMoreBefore, messageDao, conversationKey,
        hasLoadedMessagesForFeedback, lastIncomingSeenForFeedback, context, bypassConversationThrottle = true,
    )
    // Merged after the refresh, so the sent message is shown even if the refresh returned early.
    // On a matching id the returned copy replaces the fetched one.
    messages.value = merge(messages.value, listOf(sent))
}

/**
 * Sets the error only when blocked and returns the flag, so callers can use it as the last test of
 * a guard.
 */
private fun blockedError(isPeerBlocked: Boolean, sendError: MutableState<String>): Boolean {
    if (isPeerBlocked) sendError.value = "Desbloqueie este usuário para enviar mensagens"
    return isPeerBlocked
}

/** Sends the text through sendChatMessage; a blank text is not sent. */
internal suspend fun sendTextMessage(
    isPeerBlocked: Boolean,
    sendError: MutableState<String>,
    currentUser: UserEntity,
    conversation: PhpConversationDto,
    isSending: MutableState<Boolean>,
    messageDao: MessageDao,
    conversationKey: String,
    hasLoadedServerMessages: MutableState<Boolean>,
    messages: MutableState<List<PhpMessageDto>>,
    hasMoreBefore: MutableState<Boolean>,
    hasLoadedMessagesForFeedback: MutableState<Boolean>,
    lastIncomingSeenForFeedback: MutableState<Long>,
    context: Context,
    text: String,
) {
    val body = text.trim()
    // The blocked check comes last, so its error is set only for a non-empty text with no send
    // already in progress.
    if (body.isEmpty() || isSending.value || blockedError(isPeerBlocked, sendError)) return
    isSending.value = true
    // Clears any earlier error before a new attempt.
    sendError.value = ""
    try {
        sendChatMessage(currentUser, conversation.peerId, body)
            .onSuccess { sent ->
                showSentMessage(
                    sent, currentUser, conversation, hasLoadedServerMessages, messages, hasMoreBefore, messageDao,
                    conversationKey, hasLoadedMessagesForFeedback, lastIncomingSeenForFeedback, context,
                )
            }
            .onFailure { sendError.value = it.message ?: "Não foi possível enviar a mensagem" }
    } finally {
        // In finally, so a throw or a cancellation during showSentMessage still frees the send
        // guard.
        isSending.value = false
    }
}

internal fun discardAudioDraft(audioDraftFile: MutableState<File?>, audioDraftSeconds: MutableIntState) {
    // A missing file or a failed delete is ignored; the state is reset either way.
    audioDraftFile.value?.delete()
    audioDraftFile.value = null
    audioDraftSeconds.intValue = 0
}

/**
 * Streams the file in reads of up to 8192 bytes and reports the fraction sent so far after each
 * write. Example: a 20000-byte file reports about 0.41, 0.82 and then 1.0.
 */
private class ProgressRequestBody(
    private val file: File,
    private val mime: String,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType() = mime.toMediaTypeOrNull()
    override fun contentLength() = file.length()
    override fun writeTo(sink: BufferedSink) {
        // Coerced to at least 1 so an empty file can't divide by zero. An empty file ends the loop
        // at once, with no progress call.
        val total = contentLength().coerceAtLeast(1L)
        var sent = 0L
        val buffer = Buffer()
        file.source().use { source ->
            while (true) {
                val read = source.read(buffer, 8192)
                if (read == -1L) break
                sink.write(buffer, read)
                sent += read
                onProgress(sent.toFloat() / total)
            }
        }
    }
}

/**
 * Uploads a media file with upload_message_media.php (progress in uploadState), then sends it as a
 * message; runs in scope and keeps its job in uploadJob. onSent runs after a successful send.
 */
internal fun sendMediaMessage(
    file: File,
    mime: String,
    messageType: String,
    scope: CoroutineScope,
    uploadJob: MutableState<Job?>,
    conversation: PhpConversationDto,
    currentUser: UserEntity,
    isPeerBlocked: Boolean,
    sendError: MutableState<String>,
    context: Context,
    messageDao: MessageDao,
    isSending: MutableState<Boolean>,
    uploadState: MutableState<MessageUploadState?>,
    showOnline: MutableState<Boolean>,
    showLastSeen: MutableState<Boolean>,
    conversationKey: String,
    hasLoadedServerMessages: MutableState<Boolean>,
    messages: MutableState<List<PhpMessageDto>>,
    hasMoreBefore: MutableState<Boolean>,
    hasLoadedMessagesForFeedback: MutableState<Boolean>,
    lastIncomingSeenForFeedback: MutableState<Long>,
    onSent: () -> Unit = {},
) {
    // Only one upload at a time. A blocked peer sets the error and starts nothing.
    if (uploadJob.value?.isActive == true || blockedError(isPeerBlocked, sendError)) return
    // The job is kept so the caller can cancel the upload and can see that one is already running.
    uploadJob.value = scope.launch {
        isSending.value = true
        sendError.value = ""
        // Tells the peer what kind of media is being sent. The finally block sets it back to IDLE.
        PrimeRealtimeClient.sendPresence(currentUser.id, conversation.peerId, "SENDING_$messageType", showOnline.value, showLastSeen.value)
        try {
            // The request body only writes a flow value. The reporter coroutine turns those values
            // into uploadState.
            val progress = MutableStateFlow(0f)
            val upload = coroutineScope {
                val reporter = launch { progress.collect { updateUploadProgress(messageType, it, uploadState) } }
                val part = MultipartBody.Part.createFormData("media", file.name, ProgressRequestBody(file, mime) { progress.value = it })
                val text = "text/plain".toMediaTypeOrNull()
                runCatching {
                    // The user id and the message type go as text/plain parts next to the file
                    // part "media".
                    PhpApiClient.service.uploadMessageMedia(currentUser.id.toRequestBody(text), messageType.toRequestBody(text), part)
                }.also { reporter.cancel() }.getOrNull()
            }
            val media = upload?.body()?.takeIf { upload.isSuccessful && it.success }?.data
            if (media == null) {
                sendError.value = upload?.body()?.message?.ifBlank { null } ?: "Não foi possível enviar o arquivo"
                // Returning here still runs the finally block, which clears progress, sending and
                // presence.
                return@launch
            }
            uploadState.value = MessageUploadState(messageType, 0.9f, "Enviando ${previewForType(messageType).lowercase()}...")
            // The type, mime and size returned by the server are preferred, with the local values
            // used only where they are missing. The text is null for media.
            sendChatMessage(
                currentUser, conversation.peerId, null, media.messageType ?: messageType, media.mediaUrl,
                media.mediaMime ?: mime, media.mediaSize ?: file.length(),
            ).onSuccess { sent ->
                onSent()
                showSentMessage(
                    sent, currentUser, conversation, hasLoadedServerMessages, messages, hasMoreBefore, messageDao,
                    conversationKey, hasLoadedMessagesForFeedback, lastIncomingSeenForFeedback, context,
                )
            }.onFailure { sendError.value = it.message ?: "Não foi possível enviar a mensagem" }
        } finally {
            // Always reset, whether the send ends in success, failure or cancellation.
            uploadState.value = null
            isSending.value = false
            PrimeRealtimeClient.sendPresence(currentUser.id, conversation.peerId, "IDLE", showOnline.value, showLastSeen.value)
        }
    }
}

internal fun sendAudioDraft(
    audioDraftFile: MutableState<File?>,
    audioDraftSeconds: MutableIntState,
    scope: CoroutineScope,
    uploadJob: MutableState<Job?>,
    conversation: PhpConversationDto,
    currentUser: UserEntity,
    isPeerBlocked: Boolean,
    sendError: MutableState<String>,
    context: Context,
    messageDao: MessageDao,
    isSending: MutableState<Boolean>,
    uploadState: MutableState<MessageUploadState?>,
    showOnline: MutableState<Boolean>,
    showLastSeen: MutableState<Boolean>,
    conversationKey: String,
    hasLoadedServerMessages: MutableState<Boolean>,
    messages: MutableState<List<PhpMessageDto>>,
    hasMoreBefore: MutableState<Boolean>,
    hasLoadedMessagesForFeedback: MutableState<Boolean>,
    lastIncomingSeenForFeedback: MutableState<Long>,
) {
    // Without a recorded draft nothing is sent.
    val file = audioDraftFile.value ?: return
    // The draft file is discarded only after a successful send, so a failed upload or a send
    // refused because another upload is running keeps it for another try.
    sendMediaMessage(
        file, "audio/mp4", "AUDIO", scope, uploadJob, conversation, currentUser, isPeerBlocked, sendError, context,
        messageDao, isSending, uploadState, showOnline, showLastSeen, conversationKey, hasLoadedServerMessages, messages,
        hasMoreBefore, hasLoadedMessagesForFeedback, lastIncomingSeenForFeedback,
    ) { discardAudioDraft(audioDraftFile, audioDraftSeconds) }
}
