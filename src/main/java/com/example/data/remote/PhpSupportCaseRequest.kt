package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// Support Request body
@JsonClass(generateAdapter = true)
data class PhpSupportCaseRequest(
    @Json(name = "user_id") val userId: String? = null,
    @Json(name = "contact") val contact: String,
    @Json(name = "case_type") val caseType: String,
    @Json(name = "details") val details: String
)
