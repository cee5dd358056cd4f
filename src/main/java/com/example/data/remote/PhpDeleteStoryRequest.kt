/*
 * Request body with a numeric story_id and a user_id string.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpDeleteStoryRequest(
    @Json(name = "story_id") val storyId: Long,
    @Json(name = "user_id") val userId: String
)
