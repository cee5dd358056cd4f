/*
 * Holds the "ws_url" string from JSON config, empty when the key is absent.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpRealtimeConfigDto(
    @Json(name = "ws_url") val wsUrl: String = ""
)
