package com.example.ui.home

import com.example.data.remote.PhpStoryViewerDto
import kotlin.jvm.internal.Lambda

class StoryViewerContentType(
    private val contentType: (PhpStoryViewerDto) -> Any?,
    private val items: List<PhpStoryViewerDto>
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Maps a list index to the content type of that viewer.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
