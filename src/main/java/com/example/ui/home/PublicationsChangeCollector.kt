/*
 * Listens to realtime events and reloads the current user's own publications when a raw event
 * reports a publication or profile change. The collector only holds the shared state and passes it
 * unchanged to refreshMyPublications, which does the reload.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PrimeRealtimeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class PublicationsChangeCollector(
    private val currentUser: UserEntity,
    private val scope: CoroutineScope,
    private val publicationsRefreshInProgress: MutableState<Boolean>,
    private val pullRefreshingProfile: MutableState<Boolean>,
    private val myPublications: MutableState<List<PhpPublicationDto>>,
    private val isLoadingPublications: MutableState<Boolean>,
    private val publicationsMessage: MutableState<String?>
) : FlowCollector<PrimeRealtimeEvent> {
    /**
     * Flow collection calls emit once per event, one at a time, so each matching event leads to
     * one refresh call, in the order the events arrive.
     */
    override suspend fun emit(value: PrimeRealtimeEvent) {
        // Only Raw events of these two types start a reload; every other event is ignored.
        if (value is PrimeRealtimeEvent.Raw && value.type in setOf("publication_changed", "profile_changed")) {
            refreshMyPublications(
                currentUser = currentUser,
                scope = scope,
                publicationsRefreshInProgress = publicationsRefreshInProgress,
                pullRefreshingProfile = pullRefreshingProfile,
                myPublications = myPublications,
                isLoadingPublications = isLoadingPublications,
                publicationsMessage = publicationsMessage
            )
        }
    }
}
