/*
 * Request body naming a numeric publication id and the string id of the user, sent as
 * publication_id and user_id.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpDeletePublicationRequest(
    @Json(name = "publication_id") val publicationId: Long,
    @Json(name = "user_id") val userId: String
)
