/*
 * Describes an uploaded support media file. Only media_url is required; mime defaults to empty,
 * size to 0 and type to "FILE".
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpSupportMediaUploadDto(
    @Json(name = "media_url")
    val mediaUrl: String,
    @Json(name = "media_mime")
    val mediaMime: String = "",
    @Json(name = "media_size")
    val mediaSize: Long = 0,
    @Json(name = "message_type")
    val messageType: String = "FILE"
)
