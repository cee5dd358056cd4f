/*
 * Adapts a per-comment content-type function into an index-based one through items[index].
 */
package com.example.ui.home

import com.example.data.remote.PhpPublicationCommentDto

internal class CommentsItemContentType(
    private val contentType: (PhpPublicationCommentDto) -> Any?,
    private val items: List<PhpPublicationCommentDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
