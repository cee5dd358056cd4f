/*
 * Pairs a user id with a peer id; both are required non-null strings.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpClearConversationRequest(
    @Json(name = "user_id") val userId: String,
    @Json(name = "peer_id") val peerId: String
)
