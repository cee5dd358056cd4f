/*
 * Request body carrying a user id and privacy flag as user_id and is_private.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpAccountPrivacyRequest(
    @Json(name = "user_id") val userId: String,
    @Json(name = "is_private") val isPrivate: Boolean
)
