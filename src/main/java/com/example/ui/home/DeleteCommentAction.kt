/*
 * Deletes one comment on a publication and then reloads that publication's comments. invoke sends
 * a COMMENT_DELETE request with the publication, user and comment ids, then announces a
 * comment_delete change through PrimeRealtimeClient, then hands the scope and the three Compose
 * states to refreshComments.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpPublicationCommentDto
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PhpPublicationInteractionRequest
import com.example.data.remote.PrimeRealtimeClient
import kotlinx.coroutines.CoroutineScope

internal class DeleteCommentAction(
    private val publication: PhpPublicationDto,
    private val currentUser: UserEntity,
    private val target: PhpPublicationCommentDto,
    private val scope: CoroutineScope,
    private val commentsRefreshInProgress: MutableState<Boolean>,
    private val refreshingComments: MutableState<Boolean>,
    private val comments: MutableState<List<PhpPublicationCommentDto>>
) {
    /**
     * This invoke is not marked operator, so callers must call invoke() by name. Each step waits
     * for the one before it, so an exception from the request skips both the broadcast and the
     * refresh.
     */
    suspend fun invoke() {
        PhpApiClient.service.publicationInteraction(
            PhpPublicationInteractionRequest(
                action = "COMMENT_DELETE",
                publicationId = publication.id,
                userId = currentUser.id,
                commentId = target.id
            )
        )
        PrimeRealtimeClient.sendAppChanged(currentUser.id, "publication", "comment_delete", publication.id)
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
