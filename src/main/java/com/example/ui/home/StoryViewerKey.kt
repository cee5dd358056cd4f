/*
 * Turns a per-viewer key function into an index-based lookup over the given viewer list.
 */
package com.example.ui.home

import com.example.data.remote.PhpStoryViewerDto

class StoryViewerKey(
    private val key: (PhpStoryViewerDto) -> Any,
    private val items: List<PhpStoryViewerDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
