/*
 * Mentioned user in a story: id is required, and username and name default to empty strings but
 * accept null.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpStoryMentionDto(
    @Json(name = "id") val id: String,
    @Json(name = "username") val username: String? = "",
    @Json(name = "name") val name: String? = "",
)
