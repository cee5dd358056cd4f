/*
 * Holds an optional receiver id, token prefix and token length decoded from snake_case keys; an
 * absent token_length becomes 0, while an explicit null stays null.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpNotifyMessageDto(
    @Json(name = "receiver_id") val receiverId: String? = null,
    @Json(name = "token_prefix") val tokenPrefix: String? = null,
    @Json(name = "token_length") val tokenLength: Int? = 0
)
