/*
 * Turns a per-viewer content-type function into an index-based lookup over the given viewer list.
 */
package com.example.ui.home

import com.example.data.remote.PhpStoryViewerDto

class StoryViewerContentType(
    private val contentType: (PhpStoryViewerDto) -> Any?,
    private val items: List<PhpStoryViewerDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
