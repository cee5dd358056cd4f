/*
 * Defines the request body keyed user_id, mode and allowed_user_ids; when allowed_user_ids is
 * omitted, decoding yields an empty list.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpCallPrivacyRequest(
    @Json(name = "user_id")          val userId: String,
    @Json(name = "mode")             val mode: String,
    @Json(name = "allowed_user_ids") val allowedUserIds: List<String> = emptyList(),
)
