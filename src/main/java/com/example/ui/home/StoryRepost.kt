package com.example.ui.home

import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpStoryDto
import com.example.data.remote.PhpStoryInteractionRequest
import com.example.data.remote.PrimeRealtimeClient

/**
 * Only after the server took the repost are the realtime event, notice and onChanged sent, in
 * that order; a failed or refused request gives its message to onNotice.
 */
suspend fun storyRepost(
    currentUserId: String,
    currentStory: PhpStoryDto,
    onNotice: (String) -> Unit,
    onChanged: () -> Unit
) {
    runCatching {
        PhpApiClient.service.storyInteraction(
            PhpStoryInteractionRequest(
                action = "REPOST",
                storyId = currentStory.id,
                userId = currentUserId,
                expiresInHours = 24
            )
        ).checkedData("Falha ao repostar story")
    }.onFailure {
        onNotice(it.message ?: "Falha ao repostar story")
        return
    }
    PrimeRealtimeClient.sendAppChanged(currentUserId, "story", "repost", currentStory.id)
    onNotice("Story repostado")
    onChanged()
}
