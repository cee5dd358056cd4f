/*
 * Converts publication ids to reversible public codes and back, builds web and app links from
 * those codes, and parses either link form back to an id.
 */
package com.example.util

import android.net.Uri

// Public codes are the row id XORed with this key, written in base 36 and prefixed with "p".
private const val PUBLICATION_CODE_KEY = 742_391L

fun publicationPublicCode(publicationId: Long): String {
    // A non-positive id yields an empty code, which decoding rejects.
    if (publicationId <= 0) return ""
    return "p" + (publicationId xor PUBLICATION_CODE_KEY).toString(36)
}

fun publicationIdFromPublicCode(code: String?): Long? {
    // The leading "p" is optional, and a null code gives null.
    val normalized = code?.trim()?.lowercase()?.removePrefix("p") ?: return null
    if (!normalized.matches(Regex("[0-9a-z]+"))) return null
    // A value too large for a Long in base 36, or a non-positive decoded id, gives null.
    return normalized.toLongOrNull(36)?.let { it xor PUBLICATION_CODE_KEY }?.takeIf { it > 0 }
}

fun publicationDeepLink(publicationId: Long): String =
    "https://ch.publinks.example/publication.php?pub=${publicationPublicCode(publicationId)}"

fun publicationAppDeepLink(publicationId: Long): String =
    "publinks://publication/${publicationPublicCode(publicationId)}"

fun primegranPublicationIdFromUrl(url: String): Long? {
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
    // App links carry the code as the first path segment.
    if (uri.scheme == "publinks" && uri.host == "publication") return publicationIdFromPublicCode(uri.pathSegments?.firstOrNull())
    // Web links are matched by host only, so any scheme is accepted.
    if (uri.host?.lowercase() !in setOf("ch.publinks.example", "publinks.example")) return null
    // Any other path must be "/publication/" followed by the code.
    return when (uri.path) {
        "/publication.php" -> publicationIdFromPublicCode(uri.getQueryParameter("pub"))
        else -> uri.pathSegments?.firstOrNull()?.takeIf { it == "publication" }?.let { publicationIdFromPublicCode(uri.pathSegments?.getOrNull(1)) }
    }
}
