/*
 * Flips whether one comment's id is in the set of expanded reply threads.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState
import com.example.data.remote.PhpPublicationCommentDto

internal class ToggleRepliesAction(
    private val comment: PhpPublicationCommentDto,
    private val expandedReplies: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        // Minus and plus build a new set that is written back, so {3, 7} becomes {3} for comment
        // 7.
        if (comment.id in expandedReplies.value) {
            expandedReplies.value = expandedReplies.value - comment.id
        } else {
            expandedReplies.value = expandedReplies.value + comment.id
        }
    }
}
