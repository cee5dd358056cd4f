/*
 * Request body that sends a user's identity public key, optionally with a signed prekey, its
 * signature and a list of one-time prekeys, under snake_case JSON names; the three optional fields
 * default to null.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpMessageKeysRequest(
    @Json(name = "user_id")
    val userId: String,
    @Json(name = "identity_public_key")
    val identityPublicKey: String,
    @Json(name = "signed_prekey")
    val signedPrekey: String? = null,
    @Json(name = "signed_prekey_signature")
    val signedPrekeySignature: String? = null,
    @Json(name = "one_time_prekeys")
    val oneTimePrekeys: List<String>? = null
)
