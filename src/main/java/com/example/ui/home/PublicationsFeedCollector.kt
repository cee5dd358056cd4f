/*
 * Collects realtime events and reloads the publications feed when a raw event reports a
 * publication or profile change, ignoring every other event. The reload is handed this collector's
 * scope, current user and shared loading, publications and error states, so those states reflect
 * the latest refresh.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PrimeRealtimeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class PublicationsFeedCollector(
	private val scope: CoroutineScope,
	private val currentUser: UserEntity,
	private val loading: MutableState<Boolean>,
	private val publications: MutableState<List<PhpPublicationDto>>,
	private val error: MutableState<String>
) : FlowCollector<PrimeRealtimeEvent>{
	override 
	suspend fun emit(value: PrimeRealtimeEvent) {
		if (value is PrimeRealtimeEvent.Raw &&
		        value.type in setOf("publication_changed", "profile_changed")
		      ) {
			refreshPublicationsFeed(scope, currentUser, loading, publications, error)
		}
		
	}
}
