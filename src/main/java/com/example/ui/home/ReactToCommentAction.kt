/*
 * Applies a reaction to one comment and then reloads the publication's comments. invoke does not
 * suspend: it starts a coroutine in the supplied scope and returns at once. That coroutine runs
 * reactToComment, a comment_reaction broadcast and refreshComments, in that order.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationCommentDto
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PrimeRealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReactToCommentAction(
    private val scope: CoroutineScope,
    private val currentUser: UserEntity,
    private val publication: PhpPublicationDto,
    private val commentsRefreshInProgress: MutableState<Boolean>,
    private val refreshingComments: MutableState<Boolean>,
    private val comments: MutableState<List<PhpPublicationCommentDto>>
) : (PhpPublicationCommentDto, String) -> Unit {
    override fun invoke(target: PhpPublicationCommentDto, reaction: String) {
        // Each call launches its own coroutine, so two quick calls can overlap. An exception stops
        // that coroutine before the broadcast and the refresh.
        scope.launch {
            reactToComment(currentUser, publication, target, reaction)
            PrimeRealtimeClient.sendAppChanged(currentUser.id, "publication", "comment_reaction", publication.id)
            refreshComments(
                scope,
                commentsRefreshInProgress,
                refreshingComments,
                publication,
                currentUser,
                comments
            )
        }
    }
}
