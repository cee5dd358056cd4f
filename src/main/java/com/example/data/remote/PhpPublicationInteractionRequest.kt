/*
 * Describes one interaction with a publication as a Moshi-serializable object whose JSON keys are
 * snake_case.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * action, publicationId and userId are required; the four others default to null, so a caller can
 * leave them out.
 */
@JsonClass(generateAdapter = true)
data class PhpPublicationInteractionRequest(
    @Json(name = "action") val action: String,
    @Json(name = "publication_id") val publicationId: Long,
    @Json(name = "user_id") val userId: String,
    @Json(name = "reaction") val reaction: String? = null,
    @Json(name = "comment_text") val commentText: String? = null,
    @Json(name = "parent_comment_id") val parentCommentId: Long? = null,
    @Json(name = "comment_id") val commentId: Long? = null,
)
