/*
 * Request body for a story action such as a reaction or reply, sent under snake_case JSON keys;
 * action, story_id and user_id are required.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpStoryInteractionRequest(
    @Json(name = "action") val action: String,
    @Json(name = "story_id") val storyId: Long,
    @Json(name = "user_id") val userId: String,
    @Json(name = "reaction") val reaction: String? = null,
    @Json(name = "reply_text") val replyText: String? = null,
    @Json(name = "expires_in_hours") val expiresInHours: Int? = null,
)
