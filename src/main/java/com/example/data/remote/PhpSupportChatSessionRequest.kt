/*
 * Request body that carries a session token and an optional contact, which defaults to empty.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpSupportChatSessionRequest(
    @Json(name = "session_token")
    val sessionToken: String,
    @Json(name = "contact")
    val contact: String = ""
)
