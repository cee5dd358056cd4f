/*
 * Reads a cover bitmap from the sync frame nearest one second into a video, on the IO dispatcher.
 * Any failure returns null, and the retriever is released either way.
 */
package com.example.ui.home

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadVideoCoverFrame(videoUrl: String): Bitmap? = withContext(Dispatchers.IO) { runCatching {
    val retriever = MediaMetadataRetriever()
    try {
        if (videoUrl.startsWith("http", ignoreCase = true)) retriever.setDataSource(videoUrl, emptyMap())
        else retriever.setDataSource(videoUrl)
        retriever.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } finally {
        retriever.release()
    }
}.getOrNull() }
