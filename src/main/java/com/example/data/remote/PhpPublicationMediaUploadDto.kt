/*
 * Holds a media record for Moshi JSON; only media_url is required, and an absent media_size
 * becomes 0L.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpPublicationMediaUploadDto(
    @Json(name = "media_url") val mediaUrl: String,
    @Json(name = "media_mime") val mediaMime: String? = null,
    @Json(name = "media_size") val mediaSize: Long? = 0L,
    @Json(name = "publication_type") val publicationType: String? = null
)
