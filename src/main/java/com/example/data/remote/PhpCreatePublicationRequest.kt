package com.example.data.remote

import com.squareup.moshi.Json

data class PhpCreatePublicationRequest(
    @Json(name = "user_id") val userId: String,
    @Json(name = "publication_type") val publicationType: String,
    @Json(name = "text_content") val textContent: String? = null,
    @Json(name = "media_url") val mediaUrl: String? = null,
    @Json(name = "media_mime") val mediaMime: String? = null,
    @Json(name = "cover_url") val coverUrl: String? = null,
    @Json(name = "cover_mime") val coverMime: String? = null,
    @Json(name = "overlay_text") val overlayText: String? = null,
    @Json(name = "overlay_x") val overlayX: Float = 0.5f,
    @Json(name = "overlay_y") val overlayY: Float = 0.5f,
    @Json(name = "overlay_color") val overlayColor: String = "#FFFFFF",
    @Json(name = "editor_crop_mode") val editorCropMode: String = "",
    @Json(name = "link_url") val linkUrl: String? = null,
    @Json(name = "mentioned_user_ids") val mentionedUserIds: List<String> = emptyList()
)
