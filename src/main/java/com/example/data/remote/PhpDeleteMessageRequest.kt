/*
 * Request body with a user id, a numeric message id and a delete_for string that is "me" unless
 * given.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpDeleteMessageRequest(
    @Json(name = "user_id") val userId: String,
    @Json(name = "message_id") val messageId: Long,
    @Json(name = "delete_for") val deleteFor: String = "me"
)
