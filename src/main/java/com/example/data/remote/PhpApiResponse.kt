/*
 * Generic response envelope in which success is required, while message defaults to empty and data
 * to null when absent.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpApiResponse<T>(
    @Json(name = "success") val success: Boolean,
    @Json(name = "message") val message: String = "",
    @Json(name = "data") val data: T? = null
)
