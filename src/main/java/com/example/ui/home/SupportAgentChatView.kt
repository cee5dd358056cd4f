/*
 * Shows a support agent one assigned support session and lets them reply with text or a picked
 * file, or resolve the session. The composable starts a load with refreshSupportMessages and then
 * collects the realtime event stream with a collector that is given the same messages state, so
 * both write one shared MutableState list. Replies go through sendSupportChatMessage, which first
 * uploads any file with uploadSupportMedia and copies the returned media fields into the request.
 * After a send or a resolve, the view announces the change on the realtime client, and a send also
 * reloads the list. The isSending flag, set by the local change helper, lets only one send or
 * resolve run at a time and disables the buttons while it runs.
 */
package com.example.ui.home

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpAssignedSupportChatDto
import com.example.data.remote.PhpResolveSupportChatRequest
import com.example.data.remote.PhpSendSupportChatMessageRequest
import com.example.data.remote.PhpSupportChatMessageDto
import com.example.data.remote.PhpSupportMediaUploadDto
import com.example.data.remote.PrimeRealtimeClient
import com.example.ui.theme.bentoBg
import com.example.ui.theme.bentoLightContainer
import com.example.ui.theme.bentoPrimary
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.theme.redCallReject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Reloads all the messages of the support session (get_support_chat_messages.php). */
internal fun refreshSupportMessages(
    scope: CoroutineScope,
    supportChat: PhpAssignedSupportChatDto,
    messages: MutableState<List<PhpSupportChatMessageDto>>,
) {
    // Launches in the caller's scope and returns at once. A failed call or a null result is
    // swallowed and leaves the current list in place. A success replaces the whole list; it is not
    // merged with the old one.
    scope.launch {
        runCatching { PhpApiClient.service.getSupportChatMessages(supportChat.sessionToken).checkedData("") }
            .getOrNull()?.let { messages.value = it.messages }
    }
}

/** A message's body, or for media its kind and link. */
internal fun supportMessageText(msg: PhpSupportChatMessageDto): String =
    msg.body.ifBlank { listOf(previewForType(msg.messageType), msg.mediaUrl).filter { it.isNotBlank() }.joinToString(": ") }

/** Uploads a picked file to the support session (upload_support_media.php). */
internal suspend fun uploadSupportMedia(context: Context, sessionToken: String, uri: Uri): PhpSupportMediaUploadDto =
    withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // An unknown type falls back to a generic binary type, which then picks the .bin extension
        // and is also what messageTypeForMime is given.
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        // Reads the whole file into memory. If the resolver gives a null stream, the upload fails
        // with an exception that carries this message.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Não foi possível ler o arquivo")
        // The name is built from the current time plus the extension the platform maps from the
        // MIME type. For example, image/png gives support_<millis>.png, and a type with no mapping
        // gets .bin.
        val name = "support_${System.currentTimeMillis()}." + (MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin")
        // The form field is named media, and its body carries the file's MIME type.
        // toMediaTypeOrNull yields null for a malformed type, which leaves the part without a
        // content type.
        val part = MultipartBody.Part.createFormData("media", name, bytes.toRequestBody(mime.toMediaTypeOrNull()))
        val plain = "text/plain".toMediaTypeOrNull()
        // The session token and the message type go as plain-text parts next to the file. A null
        // data result is turned into an exception, so callers get either an upload record or a
        // throw.
        PhpApiClient.service.uploadSupportMedia(sessionToken.toRequestBody(plain), messageTypeForMime(mime).toRequestBody(plain), part)
            .checkedData("Não foi possível enviar o arquivo") ?: error("Não foi possível enviar o arquivo")
    }

/** Sends text, or the media uploaded from [uri], to a support session (send_support_chat_message.php). */
internal suspend fun sendSupportChatMessage(context: Context, request: PhpSendSupportChatMessageRequest, uri: Uri?): PhpSupportChatMessageDto? {
    // The upload runs before the send, so a failed upload throws here and no message is sent. With
    // no uri, the request goes out unchanged.
    val media = uri?.let { uploadSupportMedia(context, request.sessionToken, it) }
    // Only the four media fields come from the upload; every other field of the caller's request,
    // including the body, is kept.
    val sent = media?.let { request.copy(messageType = it.messageType, mediaUrl = it.mediaUrl, mediaMime = it.mediaMime, mediaSize = it.mediaSize) } ?: request
    // The result may be null. The view ignores the returned message and reloads the list instead.
    return PhpApiClient.service.sendSupportChatMessage(sent).checkedData("Não foi possível enviar a mensagem")
}

/** A support agent's view of one assigned support chat: its messages kept live, replies and resolving it. */
@Composable
fun SupportAgentChatView(currentUser: UserEntity, supportChat: PhpAssignedSupportChatDto, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held as a MutableState object rather than a delegated var, so it can be handed to
    // refreshSupportMessages and the realtime collector, which write to it from outside this
    // function.
    val messages = remember { mutableStateOf(listOf<PhpSupportChatMessageDto>()) }
    val listState = rememberLazyListState()
    var input by remember { mutableStateOf("") }
    // While true, change ignores new actions, and the attach, send and resolve buttons are
    // disabled.
    var isSending by remember { mutableStateOf(false) }
    // Holds the last failure message from change and is cleared when the next action starts.
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on the session token, so a different session cancels this effect and starts a fresh
    // load and collection. collect suspends for as long as the effect lives, which is why the load
    // is launched before it.
    LaunchedEffect(supportChat.sessionToken) {
        refreshSupportMessages(scope, supportChat, messages)
        PrimeRealtimeClient.events.collect(SupportAgentChatViewCollector(supportChat, onBack, scope, messages))
    }
    // Keyed on the message count, so it scrolls only when the count changes. Going from 4 to 5
    // messages scrolls to index 4, but a reload that returns the same count does not scroll.
    LaunchedEffect(messages.value.size) { if (messages.value.isNotEmpty()) listState.animateScrollToItem(messages.value.lastIndex) }

    // Runs one suspend action at a time: a call made while isSending is true returns without doing
    // anything. An exception from the action becomes the error text, and isSending is reset once
    // the action ends, whether it succeeded or failed.
    fun change(action: suspend () -> Unit) {
        if (isSending) return
        isSending = true
        error = null
        scope.launch {
            runCatching { action() }.onFailure { error = it.message }
            isSending = false
        }
    }
    // Blank text with no file is dropped. With a file, the text passed in is sent as the body; the
    // picker passes an empty string.
    fun reply(text: String, uri: Uri?) {
        if (text.isBlank() && uri == null) return
        change {
            sendSupportChatMessage(
                context, PhpSendSupportChatMessageRequest(supportChat.sessionToken, "SUPORTE", currentUser.id, body = text.trim()), uri,
            )
            // Clears the field only for a text send, and only if the user has not typed something
            // else while it was sending. For example, sending "oi" and then typing "oi tudo" keeps
            // the new text.
            if (uri == null && input == text) input = ""
            // Reaching this line means the send did not throw. Other clients are told about the
            // new message before the local reload.
            PrimeRealtimeClient.sendSupportChatChanged(supportChat.sessionToken, supportChat.sessionId, currentUser.id, "message")
            // The reload is launched as its own coroutine, so it does not hold isSending while it
            // runs.
            refreshSupportMessages(scope, supportChat, messages)
        }
    }
    // A cancelled pick returns null and sends nothing. A picked file goes out with an empty body.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) reply("", uri) }

    Column(Modifier.fillMaxSize().background(bentoBg)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Voltar") }
            Column(Modifier.weight(1f)) {
                Text(supportChat.contact.ifBlank { "Visitante" }, color = bentoTextPrimary, fontWeight = FontWeight.Bold)
                Text(supportChat.status, color = bentoTextSecondary, fontSize = 12.sp)
            }
            TextButton(enabled = !isSending, onClick = {
                change {
                    // The resolve request must succeed before the change is announced and the view
                    // is left. If it throws, the later steps are skipped and its message is shown
                    // as the error.
                    PhpApiClient.service.resolveSupportChat(PhpResolveSupportChatRequest(supportChat.sessionToken, currentUser.id))
                        .checkedData("Não foi possível encerrar o atendimento")
                    PrimeRealtimeClient.sendSupportChatChanged(supportChat.sessionToken, supportChat.sessionId, currentUser.id, "resolved")
                    onBack()
                }
            }) { Text("Resolver") }
        }
        // Read once per composition, so the count, the key and content-type wrappers and each row
        // all index the same list snapshot.
        val items = messages.value
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The key lambda casts each item to PhpSupportChatMessageDto, so it fits only this
            // list of messages. Both wrappers are given the same items snapshot.
            items(
                items.size,
                key = SupportAgentChatViewItemKey({ (it as PhpSupportChatMessageDto).id }, items),
                contentType = SupportAgentChatViewContentType(SupportAgentChatViewNullContentType, items),
            ) { index ->
                val msg = items[index]
                // Any sender type other than VISITANTE counts as the agent side. Those messages
                // are aligned right in the primary colour, and visitor messages go left on the
                // light container.
                val mine = msg.senderType != "VISITANTE"
                Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                    Surface(Modifier.widthIn(max = 300.dp), RoundedCornerShape(16.dp), if (mine) bentoPrimary else bentoLightContainer) {
                        // SupportMessageContent returns a composable lambda, which is invoked here
                        // inside the bubble.
                        SupportMessageContent(msg, mine)()
                    }
                }
            }
        }
        // Appears between the list and the input row only while change holds a failure message.
        error?.let { Text(it, Modifier.padding(horizontal = 12.dp), color = redCallReject, fontSize = 12.sp) }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { pickMedia.launch("*/*") }, enabled = !isSending) { Icon(Icons.Default.AttachFile, "Anexar") }
            OutlinedTextField(input, { input = it }, Modifier.weight(1f).heightIn(max = 140.dp), placeholder = { Text("Mensagem") })
            // Sends the current field text. reply trims it, and the field is cleared only after a
            // successful send.
            IconButton(onClick = { reply(input, null) }, enabled = !isSending) { Icon(Icons.Default.Send, "Enviar", tint = bentoPrimary) }
        }
    }
}
