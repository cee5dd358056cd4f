/*
 * Request body that marks one message, by its numeric message_id, as delivered for a user.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpMarkMessageDeliveredRequest(
    @Json(name = "user_id") val userId: String,
    @Json(name = "message_id") val messageId: Long
)
