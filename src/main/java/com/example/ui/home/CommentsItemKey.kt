/*
 * Turns a per-comment key function into an index-based one; the index must lie within items.
 */
package com.example.ui.home

import com.example.data.remote.PhpPublicationCommentDto

internal class CommentsItemKey(
    private val key: (PhpPublicationCommentDto) -> Any,
    private val items: List<PhpPublicationCommentDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
