/*
 * Request body holding a string user id and a numeric message id, sent as user_id and message_id.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpDeleteMessageMediaRequest(
    @Json(name = "user_id") val userId: String,
    @Json(name = "message_id") val messageId: Long
)
