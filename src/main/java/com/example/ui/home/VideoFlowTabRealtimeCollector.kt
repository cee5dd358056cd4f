/*
 * Collects realtime events and, for raw events whose type is publication_changed or
 * profile_changed, calls loadVideos with replace = true using the tab's shared state holders;
 * other events are ignored.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PrimeRealtimeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class VideoFlowTabRealtimeCollector(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val currentUser: UserEntity,
    private val pullRefreshingVideos: MutableState<Boolean>,
    private val offset: MutableIntState,
    private val videos: MutableState<List<PhpPublicationDto>>
) : FlowCollector<PrimeRealtimeEvent> {
    // Reloads the videos when publications or profiles change remotely.
    override suspend fun emit(value: PrimeRealtimeEvent) {
        // The is check comes first so value.type is read only on Raw events; any other subtype or
        // type string falls through with no reload.
        if (value is PrimeRealtimeEvent.Raw && value.type in setOf(
                        "publication_changed",
                        "profile_changed"
                    )
        ) {
            // Same arguments as VideoFlowTabReloadAction, so a remote change and a manual reload
            // behave alike.
            loadVideos(
                scope = scope,
                loading = loading,
                currentUser = currentUser,
                pullRefreshingVideos = pullRefreshingVideos,
                offset = offset,
                videos = videos,
                replace = true
            )
        }
    }
}
