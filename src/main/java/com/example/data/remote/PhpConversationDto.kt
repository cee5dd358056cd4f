package com.example.data.remote

import com.example.data.local.UserEntity
import com.squareup.moshi.Json

/**
 * One row of get_conversations.php: the other party of a 1:1 chat and the unread count.
 * A conversationId of 0 marks a chat not yet created on the server.
 */
data class PhpConversationDto(
    @Json(name = "conversation_id") val conversationId: Long,
    @Json(name = "peer_id") val peerId: String,
    @Json(name = "peer_name") val peerName: String,
    @Json(name = "peer_username") val peerUsername: String,
    @Json(name = "peer_avatar") val peerAvatar: String,
    @Json(name = "unread_count") val unreadCount: Int = 0
)

fun PhpConversationDto.toUserEntity(): UserEntity =
    UserEntity(id = peerId, username = peerUsername, name = peerName, email = "", avatarUrl = peerAvatar)
