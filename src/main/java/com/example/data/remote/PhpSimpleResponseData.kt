/*
 * Holds the one optional status string of a response, which is null unless set.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpSimpleResponseData(
    @Json(name = "status") val status: String? = null
)
