package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Una notificación in-app desde el backend PHP de la app.
 */
@JsonClass(generateAdapter = true)
data class PhpAppNotificationDto(
    @Json(name = "id") val id: Long,
    @Json(name = "user_id") val userId: String,
    @Json(name = "actor_id") val actorId: String,
    @Json(name = "actor_name") val actorName: String = "",
    @Json(name = "actor_username") val actorUsername: String = "",
    @Json(name = "actor_avatar") val actorAvatar: String = "",
    @Json(name = "type") val type: String = "",
    @Json(name = "publication_id") val publicationId: Long? = null,
    @Json(name = "comment_id") val commentId: Long? = null,
    @Json(name = "body") val body: String = "",
    @Json(name = "is_read") val isRead: Boolean = false,
    @Json(name = "created_at") val createdAt: String? = "",
)
