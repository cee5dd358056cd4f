/*
 * Holds a mentioned user's id, with username and name taking declared defaults when absent.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpPublicationMentionDto(
    @Json(name = "id") val id: String,
    @Json(name = "username") val username: String? = "",
    @Json(name = "name") val name: String? = ""
)
