/*
 * Request body that pairs a session token with a support user ID; both JSON keys are required.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpResolveSupportChatRequest(
    @Json(name = "session_token") val sessionToken: String,
    @Json(name = "support_user_id") val supportUserId: String
)
