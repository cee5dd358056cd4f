package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * DTO for a user's public key bundle.
 */
@JsonClass(generateAdapter = true)
data class PhpMessageKeysDto(
    @Json(name = "user_id") val userId: String,
    @Json(name = "identity_public_key") val identityPublicKey: String,
    @Json(name = "signed_prekey") val signedPrekey: String? = null,
    @Json(name = "signed_prekey_signature") val signedPrekeySignature: String? = null,
    @Json(name = "one_time_prekeys") val oneTimePrekeys: List<String>? = emptyList(),
    @Json(name = "updated_at") val updatedAt: String? = null
)
