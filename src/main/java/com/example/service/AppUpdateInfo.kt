/*
 * Describes an app update read from JSON, with each property bound to its own key and given a
 * default, so a missing key leaves version and apkUrl blank, changelog empty and force false.
 */
package com.example.service

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppUpdateInfo(
    @Json(name = "version") val version: String = "",
    @Json(name = "version_code") val versionCode: Int? = null,
    @Json(name = "title") val title: String = "Nova atualizacao",
    @Json(name = "changelog") val changelog: List<String> = emptyList(),
    @Json(name = "apk_url") val apkUrl: String = "",
    @Json(name = "force") val force: Boolean = false
)
