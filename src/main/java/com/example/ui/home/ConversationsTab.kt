/*
 * Fetches and shows the messages page. Two suspend loaders fill MutableState holders owned by
 * ConversationsTab, and the same holders plus a presence map go to a realtime collector.
 * ConversationsTab starts the collector and both loads once per user id. A second effect waits for
 * loading to end before it opens a highlighted peer. The list shows support chats, conversations
 * and contacts in that order; PeerRow draws conversation and contact rows, and SupportChatRow
 * draws support entries.
 */
package com.example.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpAssignedSupportChatDto
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PhpPresenceDto
import com.example.data.remote.PrimeRealtimeClient
import com.example.ui.theme.bentoBg
import com.example.ui.theme.bentoCardBg
import com.example.ui.theme.bentoLightContainer
import com.example.ui.theme.bentoPrimary
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.theme.greenAccent

import kotlinx.coroutines.launch

/** Loads the conversations of get_conversations.php and reports the unread total. */
internal suspend fun refreshConversations(
    currentUser: UserEntity,
    onUnreadCountChanged: (Int) -> Unit,
    conversationsState: MutableState<List<PhpConversationDto>>,
    isLoadingState: MutableState<Boolean>,
) {
    // The flag goes up before the request and comes down afterwards on every outcome, and that
    // drop is what reruns the highlight effect in ConversationsTab.
    isLoadingState.value = true
    // runCatching turns a thrown network or parsing error into null, so a failed call takes the
    // same path as an unsuccessful response.
    val response = runCatching { PhpApiClient.service.getConversations(currentUser.id) }.getOrNull()
    // The list is replaced only when the HTTP response succeeded, the body's success flag is true
    // and data is non-null; otherwise the previous list and unread total stay. Example: unread
    // counts 2, 0 and 5 report a total of 7.
    response?.body()?.takeIf { response.isSuccessful && it.success }?.data?.let { list ->
        conversationsState.value = list
        onUnreadCountChanged(list.sumOf { it.unreadCount })
    }
    isLoadingState.value = false
}

/** The support chats assigned to this user as a support agent (none for anyone else). */
internal suspend fun refreshSupportChats(currentUser: UserEntity, supportChatsState: MutableState<List<PhpAssignedSupportChatDto>>) {
    // Same guard as refreshConversations but with no loading flag; on any failure the previous
    // support chats remain shown.
    val response = runCatching { PhpApiClient.service.getAssignedSupportChats(currentUser.id) }.getOrNull()
    response?.body()?.takeIf { response.isSuccessful && it.success }?.data?.let { supportChatsState.value = it }
}

/**
 * The "Mensagens" tab: support chats assigned to me, my conversations and my contacts, kept live.
 * highlightPeerId (the sender of an opened message notification) opens that conversation.
 */
@Composable
fun ConversationsTab(
    currentUser: UserEntity,
    contacts: List<UserEntity>,
    onOpenConversation: (PhpConversationDto) -> Unit,
    onOpenProfile: (UserEntity) -> Unit,
    onUnreadCountChanged: (Int) -> Unit,
    onOpenSupportChat: (PhpAssignedSupportChatDto) -> Unit,
    highlightPeerId: String? = null,
    onHighlightConsumed: () -> Unit = {},
) {
    // These holders are remembered without keys, so after currentUser changes the previous lists
    // stay on screen until a successful refresh replaces them.
    val conversationsState = remember { mutableStateOf(listOf<PhpConversationDto>()) }
    val isLoadingState = remember { mutableStateOf(true) }
    val supportChatsState = remember { mutableStateOf(listOf<PhpAssignedSupportChatDto>()) }
    val presenceByUserState = remember { mutableStateOf(mapOf<String, PhpPresenceDto>()) }
    // Rebuilt only when the contacts list changes; it maps a peer id to its contact for the
    // highlight fallback and the profile action.
    val contactsById = remember(contacts) { contacts.associateBy { it.id } }

    // Keyed on the user id: a new id cancels this block, including the collector launched inside
    // it, and starts a fresh collector and fresh loads.
    LaunchedEffect(currentUser.id) {
        // collect suspends for as long as the flow stays open, so it runs in a child coroutine to
        // let the loads below proceed; support chats load concurrently while conversations load in
        // the effect's own coroutine.
        launch {
            PrimeRealtimeClient.events.collect(
                ConversationListCollector(currentUser, onUnreadCountChanged, conversationsState, isLoadingState, supportChatsState, presenceByUserState)
            )
        }
        launch { refreshSupportChats(currentUser, supportChatsState) }
        refreshConversations(currentUser, onUnreadCountChanged, conversationsState, isLoadingState)
    }
    // isLoadingState starts true, so the first run for a highlight returns early, and the effect
    // restarts when the flag drops. Example: a notification for peer u7 waits for the load, then
    // opens u7's listed conversation, or else a new one built from u7's contact.
    LaunchedEffect(highlightPeerId, isLoadingState.value) {
        val peerId = highlightPeerId ?: return@LaunchedEffect
        if (isLoadingState.value) return@LaunchedEffect
        val conversation = conversationsState.value.firstOrNull { it.peerId == peerId }
        val contact = contactsById[peerId]
        when {
            conversation != null -> ConversationOpenAction(onUnreadCountChanged, onOpenConversation, conversation, conversationsState)()
            // A peer with no conversation yet gets a stub with id 0L carrying the contact's name,
            // username and avatar.
            contact != null -> onOpenConversation(PhpConversationDto(0L, contact.id, contact.name, contact.username, contact.avatarUrl))
        }
        // Called whether or not a match was found, so an unknown peer id is dropped rather than
        // retried.
        onHighlightConsumed()
    }

    val conversations = conversationsState.value
    val supportChats = supportChatsState.value
    LazyColumn(
        Modifier.fillMaxSize().background(bentoBg),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Mensagens", Modifier.weight(1f), color = bentoTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                if (isLoadingState.value) CircularProgressIndicator(Modifier.size(20.dp), color = bentoPrimary, strokeWidth = 2.dp)
            }
        }
        if (supportChats.isNotEmpty()) {
            item { SectionTitle("Atendimentos de suporte") }
            val supportContent = SupportChatItemContent(supportChats, onOpenSupportChat).content
            // LazyColumn keys must be unique across all items, so each section adds its own prefix
            // and one peer can appear as both conversation and contact; duplicate tokens or ids
            // within a section would still clash.
            items(supportChats.size, key = { "support_" + supportChats[it].sessionToken }) { supportContent(this, it) }
        }
        // The empty message waits for loading to end, so it stays hidden during the first load,
        // when the list starts empty.
        if (conversations.isEmpty() && !isLoadingState.value) {
            item { Text("Nenhuma conversa ainda", Modifier.padding(vertical = 12.dp), color = bentoTextSecondary) }
        }
        items(conversations, key = { "conversation_" + it.peerId }) { conversation ->
            PeerRow(
                name = conversation.peerName,
                username = conversation.peerUsername,
                avatar = conversation.peerAvatar,
                presence = presenceByUserState.value[conversation.peerId],
                unreadCount = conversation.unreadCount,
                onOpenProfile = ContactProfileAction(onOpenProfile, contactsById, conversation),
                onClick = ConversationOpenAction(onUnreadCountChanged, onOpenConversation, conversation, conversationsState),
            )
        }
        if (contacts.isNotEmpty()) {
            item { SectionTitle("Contatos") }
            val contactContent = ContactItemContent(contacts, onOpenProfile, onOpenConversation, presenceByUserState).content
            items(contacts.size, key = { "contact_" + contacts[it].id }) { contactContent(this, it) }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, Modifier.padding(top = 8.dp), color = bentoTextSecondary, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
}

@Composable
private fun PeerRow(
    name: String,
    username: String,
    avatar: String,
    presence: PhpPresenceDto?,
    unreadCount: Int,
    onOpenProfile: () -> Unit,
    onClick: () -> Unit,
) {
    // The Surface opens the item, but the avatar box has its own click target, so a tap on the
    // avatar is handled there and opens the profile instead.
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = bentoCardBg) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clickable(onClick = onOpenProfile)) {
                // A blank avatar URL becomes a null model, so no request is made for an empty
                // string.
                AsyncImage(
                    model = avatar.ifBlank { null },
                    contentDescription = "Perfil de $name",
                    modifier = Modifier.size(46.dp).clip(CircleShape).background(bentoLightContainer),
                    contentScale = ContentScale.Crop,
                )
                // The green dot needs the peer online and their show-online setting on; a missing
                // presence entry shows nothing.
                if (presence != null && presence.isOnline && presence.showOnline) {
                    Box(Modifier.align(Alignment.BottomEnd).size(12.dp).clip(CircleShape).background(greenAccent))
                }
            }
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(name, color = bentoTextPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("@$username", color = bentoTextSecondary, fontSize = 12.sp, maxLines = 1)
            }
            if (unreadCount > 0) {
                Box(Modifier.clip(CircleShape).background(bentoPrimary).padding(horizontal = 8.dp, vertical = 2.dp)) {
                    Text("$unreadCount", color = bentoBg, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
internal fun ContactMessageRow(contact: UserEntity, presence: PhpPresenceDto?, onOpenProfile: () -> Unit, onClick: () -> Unit) {
    // Contacts carry no unread count, so their badge never shows.
    PeerRow(contact.name, contact.username, contact.avatarUrl, presence, 0, onOpenProfile, onClick)
}

@Composable
internal fun SupportChatRow(chat: PhpAssignedSupportChatDto, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = bentoCardBg) {
        Column(Modifier.padding(12.dp)) {
            Row {
                Text(chat.contact.ifBlank { "Visitante" }, Modifier.weight(1f), color = bentoTextPrimary, fontWeight = FontWeight.SemiBold)
                Text(chat.status, color = bentoPrimary, fontSize = 12.sp)
            }
            // Preview falls back in order: the last body, then previewForType of the last message
            // type when that type is non-blank, then an empty string.
            Text(
                chat.lastBody.ifBlank { chat.lastMessageType.takeIf { it.isNotBlank() }?.let(::previewForType).orEmpty() },
                color = bentoTextSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The timestamp is shown as received, and only when non-blank.
            if (chat.lastCreatedAt.isNotBlank()) Text(chat.lastCreatedAt, color = bentoTextSecondary, fontSize = 11.sp)
        }
    }
}
