/*
 * Turns realtime events into screen refreshes. Each raw event's type decides whether the story
 * list is reloaded, the publication refresh counter is bumped, or both. Non-raw events and unknown
 * types are ignored. The collector only writes into the state holders it was given, so anyone
 * observing those holders sees the result.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.data.remote.PhpStoryDto
import com.example.data.remote.PrimeRealtimeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class StoriesRealtimeCollector(
    private val scope: CoroutineScope,
    private val currentUser: UserEntity,
    private val isLoading: MutableState<Boolean>,
    private val stories: MutableState<List<PhpStoryDto>>,
    private val message: MutableState<String?>,
    private val publicationRefreshSignal: MutableIntState
) : FlowCollector<PrimeRealtimeEvent> {
    override suspend fun emit(value: PrimeRealtimeEvent) {
        if (value is PrimeRealtimeEvent.Raw) {
            when (value.type) {
                "story_changed" -> { refreshStories(scope, currentUser, isLoading, stories, message) }
                "profile_changed" -> {
                    refreshStories(scope, currentUser, isLoading, stories, message)
                    // Observers react to the counter changing, not to how large it is.
                    publicationRefreshSignal.intValue = publicationRefreshSignal.intValue + 1
                }
                "publication_changed" -> { publicationRefreshSignal.intValue = publicationRefreshSignal.intValue + 1 }
            }
        }
    }
}
