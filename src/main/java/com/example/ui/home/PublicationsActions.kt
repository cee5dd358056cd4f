/*
 * Runs the publication actions against PhpApiClient.service: reactions, feed and own-list loading,
 * media upload, the comment thread, mentions and sharing to chat. Results go into Compose
 * MutableState objects that the caller passes in and observes. Each launching function first
 * checks a busy flag, sets it, and clears it in a finally block or after the result, so a request
 * made while one is running is dropped. Sending a comment notifies the realtime client and then
 * reloads the thread through refreshComments, so both use the same in-progress flags.
 */
package com.example.ui.home

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpPublicationCommentDto
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PhpPublicationInteractionRequest
import com.example.data.remote.PhpPublicationMediaUploadDto
import com.example.data.remote.PrimeRealtimeClient
import com.example.util.publicationDeepLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sets the size of each appended page and the minimum size of a full reload. With 45 items shown,
 * a reload asks for limit 45 at offset 0, and an append asks for limit 20 at offset 45.
 */
private const val FEED_PAGE_SIZE = 20

/** The server keeps one reaction per user: sending the one already set removes it. */
internal suspend fun togglePublicationReaction(userId: String, publication: PhpPublicationDto, reaction: String) {
    // The response is not read, so a refused request goes unnoticed; a thrown network error
    // reaches the caller.
    PhpApiClient.service.publicationInteraction(
        PhpPublicationInteractionRequest(action = "REACTION", publicationId = publication.id, userId = userId, reaction = reaction)
    )
}

/**
 * Sends both the publication id and the comment id. As with publication reactions, the response is
 * ignored and exceptions reach the caller.
 */
internal suspend fun reactToComment(
    currentUser: UserEntity,
    publication: PhpPublicationDto,
    target: PhpPublicationCommentDto,
    reaction: String
) {
    PhpApiClient.service.publicationInteraction(
        PhpPublicationInteractionRequest(
            action = "COMMENT_REACTION",
            publicationId = publication.id,
            userId = currentUser.id,
            reaction = reaction,
            commentId = target.id
        )
    )
}

/**
 * Reloads the feed from its first item, keeping as many items as are shown; with [append] it
 * fetches the next page after them instead.
 */
internal fun refreshPublicationsFeed(
    scope: CoroutineScope,
    currentUser: UserEntity,
    loading: MutableState<Boolean>,
    publications: MutableState<List<PhpPublicationDto>>,
    error: MutableState<String>,
    append: Boolean = false
) {
    // Only appends are dropped while loading. A full reload still starts, and if two loads overlap
    // the last one to finish sets publications, while the first one to finish clears loading.
    if (append && loading.value) return
    loading.value = true
    scope.launch {
        try {
            // Captured inside the coroutine, so the offset and the merge both use the list as it
            // was when the request started.
            val shown = publications.value
            val response = PhpApiClient.service.getPublications(
                currentUser.id,
                limit = if (append) FEED_PAGE_SIZE else maxOf(FEED_PAGE_SIZE, shown.size),
                offset = if (append) shown.size else 0
            )
            val body = response.body()
            if (response.isSuccessful && body?.success == true) {
                val page = body.data.orEmpty()
                // distinctBy keeps the first copy of each id. With ids 1 to 20 shown and a page of
                // ids 20 to 39, the result is ids 1 to 39, and id 20 keeps its earlier copy.
                publications.value = if (append) (shown + page).distinctBy { it.id } else page
                error.value = ""
            } else {
                // On a refused response the current list stays as it is, and only the message
                // changes.
                error.value = body?.message.orEmpty().ifBlank { "Não foi possível carregar as publicações" }
            }
        } catch (e: Exception) {
            // localizedMessage can be null, so a fixed text is used in that case.
            error.value = e.localizedMessage ?: "Erro ao carregar publicações"
        } finally {
            // Runs on success, on refusal and on exception, so the loading indicator always stops.
            loading.value = false
        }
    }
}

/**
 * Does nothing without a user or while a refresh is running. On failure the current list is kept,
 * and a success does not clear an earlier message.
 */
internal fun refreshMyPublications(
    currentUser: UserEntity?,
    scope: CoroutineScope,
    publicationsRefreshInProgress: MutableState<Boolean>,
    pullRefreshingProfile: MutableState<Boolean>,
    myPublications: MutableState<List<PhpPublicationDto>>,
    isLoadingPublications: MutableState<Boolean>,
    publicationsMessage: MutableState<String?>
) {
    val user = currentUser ?: return
    if (publicationsRefreshInProgress.value) return
    publicationsRefreshInProgress.value = true
    isLoadingPublications.value = true
    scope.launch {
        try {
            val response = PhpApiClient.service.getUserPublications(user.id)
            val body = response.body()
            if (response.isSuccessful && body?.success == true) {
                myPublications.value = body.data.orEmpty()
            } else {
                publicationsMessage.value = body?.message.orEmpty().ifBlank { "Não foi possível carregar suas publicações" }
            }
        } catch (e: Exception) {
            publicationsMessage.value = e.localizedMessage ?: "Erro ao carregar publicações"
        } finally {
            isLoadingPublications.value = false
            // This function only clears the pull-refresh flag. Setting it when a pull starts is up
            // to the caller.
            pullRefreshingProfile.value = false
            publicationsRefreshInProgress.value = false
        }
    }
}

/** Sends the picked file as multipart (user_id, publication_type, media); throws when refused. */
internal suspend fun uploadPublicationMedia(
    context: Context,
    userId: String,
    type: String,
    uri: Uri
): PhpPublicationMediaUploadDto = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    // Reads the whole file into memory. A null stream becomes an IllegalStateException thrown to
    // the caller.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Não foi possível ler a mídia")
    // The resolver's type comes first; the fallback is chosen from the publication type.
    val mime = resolver.getType(uri) ?: when (type) {
        "VIDEO" -> "video/mp4"
        "AUDIO" -> "audio/mpeg"
        else -> "image/jpeg"
    }
    val text = "text/plain".toMediaTypeOrNull()
    val part = MultipartBody.Part.createFormData(
        "media",
        uri.lastPathSegment?.substringAfterLast('/') ?: "media",
        bytes.toRequestBody(mime.toMediaTypeOrNull())
    )
    // The user id and the type are sent as text/plain form parts next to the file part.
    val response = PhpApiClient.service.uploadPublicationMedia(userId.toRequestBody(text), type.toRequestBody(text), part)
    val body = response.body()
    // The data is returned only when both the HTTP status and the success field agree. Otherwise
    // the call throws with the server's message or a fixed text.
    body?.data?.takeIf { response.isSuccessful && body.success }
        ?: error(body?.message.orEmpty().ifBlank { "Falha ao enviar a mídia" })
}

/** Loads the whole thread; a refresh asked for while one runs is dropped. */
internal fun refreshComments(
    scope: CoroutineScope,
    commentsRefreshInProgress: MutableState<Boolean>,
    refreshingComments: MutableState<Boolean>,
    publication: PhpPublicationDto,
    currentUser: UserEntity,
    comments: MutableState<List<PhpPublicationCommentDto>>
) {
    if (commentsRefreshInProgress.value) return
    commentsRefreshInProgress.value = true
    refreshingComments.value = true
    scope.launch {
        try {
            // The current user's id is sent with the request along with the publication id.
            val response = PhpApiClient.service.getPublicationComments(publication.id, currentUser.id)
            val body = response.body()
            // A refused response or an exception leaves the thread unchanged, and no message is
            // shown.
            if (response.isSuccessful && body?.success == true) comments.value = body.data.orEmpty()
        } catch (_: Exception) {
        } finally {
            // Both flags are cleared in every outcome, so the next refresh can run.
            commentsRefreshInProgress.value = false
            refreshingComments.value = false
        }
    }
}

/** Sends a comment, or a reply when [parent] is set (a reply to a reply joins the same thread). */
internal class CommentSubmitAction(
    private val scope: CoroutineScope,
    private val currentUser: UserEntity,
    private val publication: PhpPublicationDto,
    private val commentsRefreshInProgress: MutableState<Boolean>,
    private val refreshingComments: MutableState<Boolean>,
    private val comments: MutableState<List<PhpPublicationCommentDto>>
) : (PhpPublicationCommentDto?, String) -> Unit {
    override fun invoke(parent: PhpPublicationCommentDto?, text: String) {
        val content = text.trim()
        // Surrounding spaces are trimmed before sending, and text that is blank is not sent.
        if (content.isEmpty()) return
        scope.launch {
            runCatching {
                // The parent is flattened to a top-level comment. Replying to reply R whose
                // parentCommentId is C sends C; replying to C itself sends C as well.
                PhpApiClient.service.publicationInteraction(
                    PhpPublicationInteractionRequest(
                        action = "COMMENT",
                        publicationId = publication.id,
                        userId = currentUser.id,
                        commentText = content,
                        parentCommentId = parent?.let { it.parentCommentId ?: it.id }
                    )
                )
            }.onSuccess {
                // The realtime notice goes out before the reload. If a reload is already running,
                // this refresh is dropped.
                PrimeRealtimeClient.sendAppChanged(currentUser.id, "publication", "comment", publication.id)
                refreshComments(scope, commentsRefreshInProgress, refreshingComments, publication, currentUser, comments)
            }
        }
    }
}

/**
 * Runs DeleteCommentAction in a coroutine, and runCatching drops anything it throws, so a failed
 * delete shows no error here.
 */
internal class DeleteCommentOrReplyAction(
    private val scope: CoroutineScope,
    private val publication: PhpPublicationDto,
    private val currentUser: UserEntity,
    private val commentsRefreshInProgress: MutableState<Boolean>,
    private val refreshingComments: MutableState<Boolean>,
    private val comments: MutableState<List<PhpPublicationCommentDto>>
) : (PhpPublicationCommentDto) -> Unit {
    override fun invoke(target: PhpPublicationCommentDto) {
        scope.launch {
            runCatching {
                DeleteCommentAction(publication, currentUser, target, scope, commentsRefreshInProgress, refreshingComments, comments)
                    .invoke()
            }
        }
    }
}

/** Opens the profile of an @username met in a comment: a contact, else the user search finds it. */
internal class OpenMentionProfileAction(
    private val scope: CoroutineScope,
    private val contacts: List<UserEntity>,
    private val onOpenProfile: (String) -> Unit,
    private val currentUser: UserEntity
) : (String) -> Unit {
    override fun invoke(mention: String) {
        // Only one leading "@" is removed, so "@ana" and "ana" look for the same user.
        val username = mention.removePrefix("@")
        // A case-insensitive match among contacts opens the profile at once without a network
        // call.
        contacts.firstOrNull { it.username.equals(username, ignoreCase = true) }?.let { return onOpenProfile(it.id) }
        // Otherwise the search only opens an exact, case-insensitive username match. No match, or
        // a failed request, does nothing.
        scope.launch {
            runCatching { PhpApiClient.service.searchUsers(currentUser.id, username).body()?.data.orEmpty() }
                .getOrDefault(emptyList())
                .firstOrNull { it.username.equals(username, ignoreCase = true) }
                ?.let { onOpenProfile(it.id) }
        }
    }
}

/** Puts the picked user in place of the "@query" being typed at the end of the text. */
internal class InsertMentionAction(
    private val user: UserEntity,
    private val text: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        text.value = text.value.replace(MENTION_QUERY, "") + "@${user.username} "
    }
}

/**
 * Anchored at the end, so only the "@" word being typed last matches; a bare "@" matches too.
 */
internal val MENTION_QUERY = Regex("@[\\w.]*$")

/** Sends the publication's link to [user] through the chat's send path. */
internal fun shareToChat(
    coroutineScope: CoroutineScope,
    sending: MutableState<Boolean>,
    currentUser: UserEntity,
    user: UserEntity,
    publication: PhpPublicationDto,
    onSent: () -> Unit,
    statusMessage: MutableState<String>
) {
    // While a send runs, further share taps are ignored.
    if (sending.value) return
    sending.value = true
    coroutineScope.launch {
        // The chat message body is the publication's deep link. sendChatMessage returns a Result,
        // which is handled below.
        sendChatMessage(currentUser, user.id, publicationDeepLink(publication.id))
            .onSuccess {
                // A blank display name falls back to the username.
                statusMessage.value = "Enviado para ${user.name.ifBlank { user.username }}"
                onSent()
            }
            .onFailure { statusMessage.value = it.message ?: "Falha ao enviar" }
        // Cleared after the success or failure branch has run, which allows another share.
        sending.value = false
    }
}
