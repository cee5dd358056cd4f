/*
 * Renders one comment of a lazy list by index: it takes the comment from items, its replies from
 * repliesByParent by the comment's id, and its expanded flag from the shared expandedReplies set.
 * The toggle, reply, submit, delete, react and mention actions are built around the same
 * MutableState holders, so every row writes to state the whole list reads, and all of it is handed
 * to CommentThread.
 */
package com.example.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationCommentDto
import com.example.data.remote.PhpPublicationDto
import kotlinx.coroutines.CoroutineScope

/**
 * invoke takes an index, so one instance can render any row of items; an index outside items
 * throws.
 */
internal class CommentItemContent(
    private val items: List<PhpPublicationCommentDto>,
    private val repliesByParent: Map<Long, List<PhpPublicationCommentDto>>,
    private val currentUser: UserEntity,
    private val publication: PhpPublicationDto,
    private val scope: CoroutineScope,
    private val contacts: List<UserEntity>,
    private val onOpenProfile: (String) -> Unit,
    private val expandedReplies: MutableState<Set<Long>>,
    private val replyTo: MutableState<PhpPublicationCommentDto?>,
    private val commentsRefreshInProgress: MutableState<Boolean>,
    private val refreshingComments: MutableState<Boolean>,
    private val comments: MutableState<List<PhpPublicationCommentDto>>
) {
    @Composable
    operator fun invoke(itemsScope: LazyItemScope, index: Int) {
        val comment = items[index]
        // A comment with no entry in repliesByParent gets an empty list, not null.
        val replies = repliesByParent[comment.id].orEmpty()
        // Reading expandedReplies.value during composition makes this row recompose whenever the
        // expanded-id set is replaced.
        val replyExpanded = expandedReplies.value.contains(comment.id)
        // Keyed on comment, so the toggle is rebuilt when a different comment lands at this index.
        val onToggleReplies = remember(comment) {
            ToggleRepliesAction(comment, expandedReplies)
        }
        // With no keys, the first SelectReplyAction made for this slot is reused across
        // recompositions.
        val onReplyComment = remember {
            SelectReplyAction(replyTo)
        }
        // Each action is rebuilt only when one of its remember keys changes; the state holders are
        // not keys.
        val onSubmitReply = remember(scope, currentUser, publication) {
            CommentSubmitAction(scope, currentUser, publication, commentsRefreshInProgress, refreshingComments, comments)
        }
        val onDeleteCommentOrReply = remember(scope, publication, currentUser) {
            DeleteCommentOrReplyAction(scope, publication, currentUser, commentsRefreshInProgress, refreshingComments, comments)
        }
        val onReactComment = remember(scope, currentUser, publication) {
            ReactToCommentAction(scope, currentUser, publication, commentsRefreshInProgress, refreshingComments, comments)
        }
        val onMention = remember(scope, contacts, onOpenProfile, currentUser) {
            OpenMentionProfileAction(scope, contacts, onOpenProfile, currentUser)
        }
        CommentThread(
            comment = comment,
            replies = replies,
            replyExpanded = replyExpanded,
            currentUserId = currentUser.id,
            publicationAuthorId = publication.authorId,
            onToggleReplies = onToggleReplies,
            onReplyComment = onReplyComment,
            onSubmitReply = onSubmitReply,
            onDeleteCommentOrReply = onDeleteCommentOrReply,
            onReactComment = onReactComment,
            onMention = onMention,
            onOpenProfile = onOpenProfile
        )
    }
}
