/*
 * Shows the signed-in user's notification feed, fetched from PhpApiClient, as a header with a
 * loading spinner, an optional error line, and either an empty message or a lazy list of rows.
 * NotificationsTab keeps the list, the loading flag and the error text in remembered state. A
 * LaunchedEffect calls the local refresh, and refresh is the only code that writes that state from
 * the server. Tapping a row launches a coroutine that asks the server to mark the notification
 * read, navigates, and then flips isRead locally so the row restyles without a refetch.
 * NotificationRow only draws one dto and reports taps, while toActorUser and notificationLabel
 * supply a profile target and fallback text.
 */
package com.example.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.example.data.remote.PhpAppNotificationDto
import com.example.data.remote.PhpMarkNotificationReadRequest
import com.example.ui.theme.bentoBg
import com.example.ui.theme.bentoBorder
import com.example.ui.theme.bentoCardBg
import com.example.ui.theme.bentoLightContainer
import com.example.ui.theme.bentoPrimary
import com.example.ui.theme.bentoTextMuted
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.theme.redCallReject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onOpenProfile is used both for row taps that carry no publication and for each row's avatar tap.
 * onOpenPublication gets a commentId that may be null.
 */
@Composable
fun NotificationsTab(
    currentUser: UserEntity?,
    refreshSignal: Int = 0,
    onOpenProfile: (UserEntity) -> Unit,
    onOpenPublication: (publicationId: Long, commentId: Long?) -> Unit,
) {
    // Returning here skips every remember below, so the list, loading and error state are created
    // only once a user is present.
    if (currentUser == null) {
        Box(Modifier.fillMaxSize().background(bentoBg))
        return
    }
    // Row-click coroutines run in this composition-bound scope, so they are cancelled if the tab
    // leaves composition mid-request.
    val scope = rememberCoroutineScope()
    var notifications by remember { mutableStateOf(listOf<PhpAppNotificationDto>()) }
    // Starting as true makes the first frame show the spinner instead of the empty-state message
    // before the first fetch finishes.
    var isLoading by remember { mutableStateOf(true) }
    var errorText by remember { mutableStateOf<String?>(null) }

    // On failure only errorText changes, so a failed reload keeps the previously loaded items on
    // screen under the error message.
    fun CoroutineScope.refresh() {
        launch {
            isLoading = true
            try {
                val res = PhpApiClient.service.getNotifications(currentUser.id)
                val body = res.body()
                // Both an HTTP success and body.success == true are required. For example, a 200
                // response with success = false keeps the old list and shows the server message,
                // or the fallback text if the message is null. A null data field clears the list.
                if (res.isSuccessful && body?.success == true) {
                    notifications = body.data.orEmpty()
                    errorText = null
                } else {
                    errorText = body?.message ?: "Não foi possível carregar notificações"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errorText = e.localizedMessage ?: "Erro ao carregar notificações"
            } finally {
                // Runs on success, failure and cancellation alike, so the spinner never stays
                // stuck after a fetch ends.
                isLoading = false
            }
        }
    }

    // Refetches whenever the user id or refreshSignal changes, so bumping refreshSignal forces
    // a reload. The fetch runs in the effect's scope, so a key change cancels an earlier fetch.
    LaunchedEffect(currentUser.id, refreshSignal) { refresh() }

    Column(
        Modifier
            .fillMaxSize()
            .background(bentoBg)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Notificações",
                modifier = Modifier.weight(1f),
                color = bentoTextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = bentoPrimary,
                    strokeWidth = 2.dp
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        errorText?.let {
            Text(
                text = it,
                color = redCallReject,
                fontSize = 12.sp
            )
        }
        // While a load is running with no items, this falls through to an empty LazyColumn, and
        // the header spinner is the only feedback.
        if (notifications.isEmpty() && !isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Nada novo por enquanto", color = bentoTextSecondary)
            }
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 18.dp)
            ) {
                // Keying by id keeps each row's identity across reloads. Ids must be unique within
                // the list, because LazyColumn rejects duplicate keys.
                items(notifications, key = { it.id }) { item ->
                    NotificationRow(
                        dto = item,
                        onClick = {
                            scope.launch {
                                // Marking as read is best effort; navigation happens either way
                                runCatching {
                                    // The request is awaited before navigating, so navigation
                                    // waits for the server's reply or failure. Any exception is
                                    // swallowed, including a cancellation.
                                    PhpApiClient.service.markNotificationRead(
                                        PhpMarkNotificationReadRequest(
                                            currentUser.id,
                                            item.id
                                        )
                                    )
                                }
                                // Only a positive publicationId opens a publication. For example,
                                // a notification with publicationId 0 or null, as a follow would
                                // likely have, opens the actor's profile instead.
                                if (item.publicationId != null && item.publicationId > 0) {
                                    onOpenPublication(item.publicationId, item.commentId)
                                } else {
                                    onOpenProfile(item.toActorUser())
                                }
                                // Maps over the list as it is when this runs and changes only the
                                // matching id, so rows added by a refresh in between are kept.
                                notifications = notifications.map {
                                    if (it.id == item.id) it.copy(isRead = true) else it
                                }
                            }
                        },
                        onOpenProfile = onOpenProfile
                    )
                }
            }
        }
    }
}

/**
 * Holds no state of its own. The container colour and the unread dot both come from dto.isRead.
 */
@Composable
private fun NotificationRow(
    dto: PhpAppNotificationDto,
    onOpenProfile: (UserEntity) -> Unit,
    onClick: () -> Unit
) {
    val containerColor = if (dto.isRead) bentoCardBg else bentoLightContainer
    val shape: RoundedCornerShape = RoundedCornerShape(14.dp)
    val stroke = BorderStroke(1.dp, bentoBorder)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = shape,
        color = containerColor,
        border = stroke
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar has its own clickable, so a tap on it goes to onOpenProfile instead of
            // the row's onClick and does not mark the notification read.
            AsyncImage(
                model = dto.actorAvatar,
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(bentoLightContainer)
                    .clickable { onOpenProfile(dto.toActorUser()) },
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to the username when the display name is blank, matching the name
                    // given to toActorUser.
                    Text(
                        text = dto.actorName.ifBlank { dto.actorUsername },
                        color = bentoTextPrimary,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (!dto.isRead) {
                        Spacer(Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(bentoPrimary)
                        )
                    }
                }
                // A blank body is replaced by a phrase derived from the notification type.
                Text(
                    text = dto.body.ifBlank { notificationLabel(dto.type) },
                    color = bentoTextSecondary,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Replaces every "T" with a space and keeps 16 characters, so a timestamp shaped
                // like yyyy-MM-ddTHH:mm:ss displays as yyyy-MM-dd HH:mm. A null value shows as
                // empty.
                Text(
                    text = dto.createdAt.orEmpty().replace("T", " ").take(16),
                    color = bentoTextMuted,
                    fontSize = 11.sp
                )
            }
            Icon(
                imageVector = Icons.Default.Notifications,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = bentoPrimary
            )
        }
    }
}

/**
 * Builds a minimal profile target from the actor fields. In constructor order it passes the id,
 * the username, a display name that falls back to the username, an empty string, and the avatar.
 */
private fun PhpAppNotificationDto.toActorUser(): UserEntity = UserEntity(
    actorId,
    actorUsername,
    actorName.ifBlank { actorUsername },
    "",
    actorAvatar
)

/**
 * Matching is exact and case-sensitive, so any other code, including a lowercase variant, gets the
 * generic phrase.
 */
private fun notificationLabel(type: String): String = when (type) {
    "LIKE" -> "curtiu sua publicacao"
    "COMMENT_LIKE" -> "curtiu seu comentario"
    "FOLLOW" -> "comecou a seguir voce"
    "COMMENT_MENTION" -> "marcou voce em um comentario"
    else -> "interagiu com voce"
}
