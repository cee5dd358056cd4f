/*
 * Packages everything needed to send a recorded audio draft into a no-argument callback, so a UI
 * element can trigger the send without knowing its dependencies. Each invocation forwards the
 * captured states, scope, DAO and context unchanged to sendAudioDraft, which does the actual work.
 * The MutableState fields are shared with the calling screen, so changes made by either side are
 * visible to the other.
 */
package com.example.ui.home

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.data.local.MessageDao
import com.example.data.local.UserEntity
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PhpMessageDto

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * isPeerBlocked and conversationKey are plain values fixed at construction, unlike the state
 * holders; if either changes, a new instance must be built or the send will use the stale value.
 */
internal class SendAudioDraftAction(
    private val audioDraftFile: MutableState<File?>,
    private val audioDraftSeconds: MutableIntState,
    private val scope: CoroutineScope,
    private val uploadJob: MutableState<Job?>,
    private val conversation: PhpConversationDto,
    private val currentUser: UserEntity,
    private val isPeerBlocked: Boolean,
    private val sendError: MutableState<String>,
    private val context: Context,
    private val messageDao: MessageDao,
    private val isSending: MutableState<Boolean>,
    private val uploadState: MutableState<MessageUploadState?>,
    private val showOnline: MutableState<Boolean>,
    private val showLastSeen: MutableState<Boolean>,
    private val conversationKey: String,
    private val hasLoadedServerMessages: MutableState<Boolean>,
    private val messages: MutableState<List<PhpMessageDto>>,
    private val hasMoreBefore: MutableState<Boolean>,
    private val hasLoadedMessagesForFeedback: MutableState<Boolean>,
    private val lastIncomingSeenForFeedback: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // invoke does not suspend, so it can be called directly from a click handler.
        sendAudioDraft(
            audioDraftFile = audioDraftFile,
            audioDraftSeconds = audioDraftSeconds,
            scope = scope,
            uploadJob = uploadJob,
            conversation = conversation,
            currentUser = currentUser,
            isPeerBlocked = isPeerBlocked,
            sendError = sendError,
            context = context,
            messageDao = messageDao,
            isSending = isSending,
            uploadState = uploadState,
            showOnline = showOnline,
            showLastSeen = showLastSeen,
            conversationKey = conversationKey,
            hasLoadedServerMessages = hasLoadedServerMessages,
            messages = messages,
            hasMoreBefore = hasMoreBefore,
            hasLoadedMessagesForFeedback = hasLoadedMessagesForFeedback,
            lastIncomingSeenForFeedback = lastIncomingSeenForFeedback,
        )
    }
}
