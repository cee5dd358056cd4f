/*
 * Request body that marks messages from a peer as read, optionally only up to a given message id.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpMarkMessagesReadRequest(
    @Json(name = "user_id") val userId: String,
    @Json(name = "peer_id") val peerId: String,
    @Json(name = "up_to_message_id") val upToMessageId: Long? = null
)
