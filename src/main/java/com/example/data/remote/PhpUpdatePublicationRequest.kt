/*
 * Request body for editing a publication, mapped to snake_case JSON keys; the id and user are
 * required, while text, link and mentions fall back to null or empty.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpUpdatePublicationRequest(
    @Json(name = "publication_id") val publicationId: Long,
    @Json(name = "user_id") val userId: String,
    @Json(name = "text_content") val textContent: String? = null,
    @Json(name = "link_url") val linkUrl: String? = null,
    @Json(name = "mentioned_user_ids") val mentionedUserIds: List<String> = emptyList()
)
