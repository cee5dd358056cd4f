package com.example.ui.home

import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpStoryDto
import com.example.data.remote.PhpStoryInteractionRequest
import com.example.data.remote.PrimeRealtimeClient

/**
 * Only after the request finishes or fails are the realtime event, notice and onChanged sent, in
 * that order.
 */
suspend fun storyRepost(
    currentUserId: String,
    currentStory: PhpStoryDto,
    onNotice: (String) -> Unit,
    onChanged: () -> Unit
) {
    // A failed request is ignored; the change is still announced.
    runCatching {
        PhpApiClient.service.storyInteraction(
            PhpStoryInteractionRequest(
                action = "REPOST",
                storyId = currentStory.id,
                userId = currentUserId,
                mode = 24
            )
        )
    }
    PrimeRealtimeClient.sendAppChanged(currentUserId, "story", "repost", currentStory.id)
    onNotice("Story repostado")
    onChanged()
}
