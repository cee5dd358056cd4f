/*
 * Runs the visitor's support chat for the sign-in screen. The session token and contact live in
 * SharedPreferences, and the messages, draft, last seen message id and loading flag live in
 * Compose state. The dialog first makes sure a token exists and loads the chat once, then passes
 * those same state holders to SupportRealtimeCollector while realtime events are collected. Every
 * load or send first calls startSupportSession to open or resume the server session.
 * refreshSupportMessages then replaces the message list, or swaps a resolved session for a new
 * random token with an emptied chat. A send posts the message, signals the change over the
 * realtime client and reloads.
 */
package com.example.ui.auth

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpSendSupportChatMessageRequest
import com.example.data.remote.PhpSupportChatMessageDto
import com.example.data.remote.PhpSupportChatSessionDto
import com.example.data.remote.PhpSupportChatSessionRequest
import com.example.data.remote.PrimeRealtimeClient
import com.example.ui.home.checkedData
import com.example.ui.home.sendSupportChatMessage
import com.example.ui.theme.bentoLightContainer
import com.example.ui.theme.bentoPrimary
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.auth.AuthScreenPieces as Pieces

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The sender type of the visitor's own messages. The send request uses it, and so does the bubble
 * alignment. In refreshSupportMessages, any other sender type counts as a reply from the support
 * team.
 */
private const val VISITOR = "VISITANTE"

/** Replaces the visitor's support session with a new one (kept in prefs) and clears the chat. */
internal fun startFreshSupportSession(
    prefs: SharedPreferences,
    sessionTokenState: MutableState<String>,
    messagesState: MutableState<List<PhpSupportChatMessageDto>>,
    messageState: MutableState<String>,
    lastSupportMessageIdState: MutableState<Long>,
) {
    // A random UUID string identifies the new session. It is saved under session_token so that a
    // later opening of the dialog reads it back at startup and resumes this session.
    val token = UUID.randomUUID().toString()
    prefs.edit().putString("session_token", token).apply()
    sessionTokenState.value = token
    // With the messages, draft and watermark cleared to 0, every message of the new session counts
    // as unseen on the next refresh.
    messagesState.value = emptyList()
    messageState.value = ""
    lastSupportMessageIdState.value = 0L
}

/** Starts or resumes the session (start_support_chat.php); an open one gets the realtime channel of its token. */
private suspend fun startSupportSession(token: String, contact: String): PhpSupportChatSessionDto =
    PhpApiClient.service.startSupportChat(PhpSupportChatSessionRequest(token, contact.trim()))
        .checkedData("Não foi possível iniciar o atendimento")!!
        .also { if (it.status != "RESOLVIDO") PrimeRealtimeClient.connectFromPhpConfig(PrimeRealtimeClient.supportSessionChannel(token)) }

/**
 * Opens the visitor's session (start_support_chat.php) and reloads its messages; a resolved
 * session gives way to a fresh one. With [announceReplies], a new reply of the support team is
 * toasted.
 */
internal fun refreshSupportMessages(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    prefs: SharedPreferences,
    context: Context,
    strings: AuthStrings,
    sessionTokenState: MutableState<String>,
    contactState: MutableState<String>,
    messagesState: MutableState<List<PhpSupportChatMessageDto>>,
    lastSupportMessageIdState: MutableState<Long>,
    messageState: MutableState<String>,
    announceReplies: Boolean,
) {
    // The work runs in a coroutine of the given scope, so the function returns at once.
    // loadingState stays true while the requests run.
    scope.launch {
        loadingState.value = true
        // The token is captured before the network calls so that a result for an older session can
        // be recognised and dropped once the awaits return.
        val token = sessionTokenState.value
        // Any failure is swallowed here, including the !! on a null result, so the shown list
        // stays as it was and loading still ends.
        runCatching {
            // A resolved session is not reloaded. A new token and an empty chat replace it, and no
            // messages are fetched in this pass.
            if (startSupportSession(token, contactState.value).status == "RESOLVIDO") {
                startFreshSupportSession(prefs, sessionTokenState, messagesState, messageState, lastSupportMessageIdState)
                return@runCatching
            }
            // The !! turns a null result into an exception, which runCatching absorbs.
            val messages = PhpApiClient.service.getSupportChatMessages(token).checkedData("")!!.messages
            // If the token changed while the request was in flight, for example because a fresh
            // session was started, these messages belong to the old session and are discarded.
            if (sessionTokenState.value != token) return@runCatching
            val lastId = lastSupportMessageIdState.value
            // Example: with lastId 12, a list holding a support message with id 13 gives one
            // toast. A new message with id 13 sent as VISITANTE gives none. The first load passes
            // false, so old history is never announced.
            if (announceReplies && messages.any { it.id > lastId && it.senderType != VISITOR }) {
                Toast.makeText(context, strings.supportReplied, Toast.LENGTH_SHORT).show()
            }
            messagesState.value = messages
            // The highest id becomes the new watermark. An empty list keeps the previous value
            // instead of resetting it to 0.
            lastSupportMessageIdState.value = messages.maxOfOrNull { it.id } ?: lastId
        }
        // This line is reached after success and failure alike, because runCatching does not
        // rethrow.
        loadingState.value = false
    }
}

/**
 * The sign-in screen's "need support" dialog: a visitor's chat with the support team, kept live,
 * with text, photo, video or file. The first message of a session also files a support case
 * ([onCreateSupportCase] with the contact and that message).
 */
@Composable
internal fun SupportRequestDialog(strings: AuthStrings, onCreateSupportCase: (String, String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This preferences file keeps session_token and contact across openings of the dialog.
    val prefs = remember { context.getSharedPreferences("primegran_support", Context.MODE_PRIVATE) }
    // A missing key becomes an empty string, which the first LaunchedEffect treats as having no
    // session yet.
    val sessionTokenState = remember { mutableStateOf(prefs.getString("session_token", null).orEmpty()) }
    val contactState = remember { mutableStateOf(prefs.getString("contact", null).orEmpty()) }
    val messagesState = remember { mutableStateOf(listOf<PhpSupportChatMessageDto>()) }
    val messageState = remember { mutableStateOf("") }
    // The long state's type also implements MutableState<Long>, so it can be passed where the
    // helper functions expect that type.
    val lastSupportMessageIdState = remember { mutableLongStateOf(0L) }
    val loadingState = remember { mutableStateOf(false) }
    // isSending and error belong to this dialog alone. loadingState is shared with refresh and the
    // realtime collector.
    var isSending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bundles the many state holders, so a caller only chooses whether new support replies are
    // toasted.
    fun refresh(announceReplies: Boolean) = refreshSupportMessages(
        scope, loadingState, prefs, context, strings, sessionTokenState, contactState, messagesState, lastSupportMessageIdState,
        messageState, announceReplies,
    )

    // Runs once each time the dialog enters composition. A blank token is replaced by a fresh
    // session before the first load.
    LaunchedEffect(Unit) {
        if (sessionTokenState.value.isBlank()) {
            startFreshSupportSession(prefs, sessionTokenState, messagesState, messageState, lastSupportMessageIdState)
        }
        // The first load stays silent, since every message would be newer than the starting
        // watermark of 0.
        refresh(false)
    }
    // Keyed on strings, so the collection restarts with a new collector when strings changes and
    // stops when the dialog leaves composition. The collector receives the same state holders, so
    // its changes show in this dialog.
    LaunchedEffect(strings) {
        PrimeRealtimeClient.events.collect(
            SupportRealtimeCollector(
                context, strings, sessionTokenState, prefs, messagesState, messageState, lastSupportMessageIdState, scope, loadingState, contactState,
            )
        )
    }

    fun send(text: String, uri: Uri?) {
        // There is nothing to send without text or media, and a second tap while a send is running
        // is ignored.
        if ((text.isBlank() && uri == null) || isSending) return
        isSending = true
        error = null
        // The token and trimmed contact are read before launching, so the coroutine works with the
        // values from the moment of the tap.
        val token = sessionTokenState.value
        val contact = contactState.value.trim()
        // An empty chat at tap time marks this as the session's first message, which decides
        // whether a support case is filed.
        val firstMessage = messagesState.value.isEmpty()
        // The trimmed contact is saved before the request, so it is prefilled next time even if
        // the send fails.
        prefs.edit().putString("contact", contact).apply()
        scope.launch {
            runCatching {
                // The session is opened or resumed before each send. Its id and assigned support
                // user then go into the realtime notice.
                val session = startSupportSession(token, contact)
                sendSupportChatMessage(context, PhpSendSupportChatMessageRequest(token, VISITOR, contact = contact, body = text.trim()), uri)
                PrimeRealtimeClient.sendSupportChatChanged(token, session.sessionId, session.assignedSupportUserId, "message")
            }.onSuccess {
                // The draft is cleared only after a text send, and only if it still equals the
                // text that was sent, so anything typed during the send is kept.
                if (uri == null && messageState.value == text) messageState.value = ""
                // A media-only first message has blank text, so no case is filed for it.
                if (firstMessage && text.isNotBlank()) onCreateSupportCase(contact, text.trim())
                refresh(false)
            }.onFailure { error = it.message }
            // Runs after success or failure and re-enables the buttons. The refresh started in
            // onSuccess continues on its own.
            isSending = false
        }
    }
    // GetContent gives null when the picker is cancelled, and then nothing is sent. A picked uri
    // is sent with empty text.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) send("", uri) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(strings.supportTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(strings.supportPrivacy, color = bentoTextSecondary, fontSize = 13.sp)
                OutlinedTextField(contactState.value, { contactState.value = it }, Modifier.fillMaxWidth(), label = { Text(strings.contact) }, singleLine = true)
                // The bar shows during a refresh, a send, or both.
                if (loadingState.value || isSending) LinearProgressIndicator(Modifier.fillMaxWidth(), color = bentoPrimary)
                if (messagesState.value.isEmpty()) {
                    Text(strings.supportEmpty, color = bentoTextSecondary, fontSize = 13.sp)
                } else {
                    LazyColumn(Modifier.heightIn(max = 240.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Message ids serve as item keys. LazyColumn requires keys to be unique
                        // within the list.
                        items(messagesState.value, key = { it.id }) { msg ->
                            val mine = msg.senderType == VISITOR
                            // The visitor's own messages sit at the end in the primary colour.
                            // Support messages sit at the start.
                            Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                                Surface(shape = RoundedCornerShape(12.dp), color = if (mine) bentoPrimary else bentoLightContainer) {
                                    Text(
                                        visitorMessageText(strings, msg), Modifier.padding(8.dp),
                                        color = if (mine) Color.White else bentoTextPrimary, fontSize = 14.sp,
                                    )
                                }
                            }
                        }
                    }
                }
                // Cleared at the start of each send.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf(
                        Triple(strings.photo, Pieces.photoIcon, "image/*"),
                        Triple(strings.video, Pieces.videoIcon, "video/*"),
                        Triple(strings.file, Pieces.fileIcon, "*/*"),
                    ).forEach { (label, icon, mime) ->
                        TextButton(onClick = { pickMedia.launch(mime) }, enabled = !isSending) {
                            // The icon lambdas from AuthScreenPieces are called directly as part
                            // of the button content.
                            icon()
                            Text(label, Modifier.padding(start = 4.dp), fontSize = 12.sp)
                        }
                    }
                }
                // Only the confirm button sends this draft. The media buttons send without it.
                OutlinedTextField(
                    messageState.value, { messageState.value = it }, Modifier.fillMaxWidth(),
                    label = { Text(strings.message) }, placeholder = { Text(strings.supportPlaceholder) }, minLines = 2,
                )
            }
        },
        confirmButton = { TextButton(onClick = { send(messageState.value, null) }, enabled = !isSending) { Text(strings.send) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.close) } },
    )
}

/**
 * A non-blank body is shown as it is. Otherwise the message type picks a placeholder, and any type
 * other than IMAGE, VIDEO or AUDIO reads as a file.
 */
private fun visitorMessageText(strings: AuthStrings, msg: PhpSupportChatMessageDto): String = msg.body.ifBlank {
    when (msg.messageType) {
        "IMAGE" -> strings.imageSent
        "VIDEO" -> strings.videoSent
        "AUDIO" -> strings.audioSent
        else -> strings.fileSent
    }
}
