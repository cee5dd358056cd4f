/*
 * Stores the chosen comment in replyTo, replacing any earlier choice.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState
import com.example.data.remote.PhpPublicationCommentDto

internal class SelectReplyAction(
    private val replyTo: MutableState<PhpPublicationCommentDto?>
) : (PhpPublicationCommentDto) -> Unit {
    override fun invoke(it: PhpPublicationCommentDto) {
        // Compose readers of replyTo see the new value.
        replyTo.value = it
    }
}
