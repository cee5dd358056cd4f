/*
 * A publication comment as decoded by Moshi: the commenter's id, name, username and avatar, an
 * optional parent comment id for replies, the text, reaction counts and the viewer's own reaction.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Absent keys fall back to these defaults, so the counts read 0 and the text reads empty.
 */
@JsonClass(generateAdapter = true)
data class PhpPublicationCommentDto(
    @Json(name = "id") val id: Long,
    @Json(name = "publication_id") val publicationId: Long,
    @Json(name = "user_id") val userId: String,
    @Json(name = "user_name") val userName: String? = "",
    @Json(name = "user_username") val userUsername: String? = "",
    @Json(name = "user_avatar") val userAvatar: String? = "",
    @Json(name = "parent_comment_id") val parentCommentId: Long? = null,
    @Json(name = "comment_text") val commentText: String = "",
    @Json(name = "created_at") val createdAt: String? = "",
    @Json(name = "likes_count") val likesCount: Int = 0,
    @Json(name = "dislikes_count") val dislikesCount: Int = 0,
    @Json(name = "replies_count") val repliesCount: Int = 0,
    @Json(name = "viewer_reaction") val viewerReaction: String? = null
)
