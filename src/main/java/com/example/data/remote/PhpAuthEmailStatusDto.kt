/*
 * Parses an email status reply from JSON; absent keys read as available and not blocked.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpAuthEmailStatusDto(
    @Json(name = "available") val available: Boolean = true,
    @Json(name = "blocked") val blocked: Boolean = false
)
