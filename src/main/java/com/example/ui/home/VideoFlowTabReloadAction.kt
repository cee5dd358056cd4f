/*
 * Wraps a full reload of the video list as a no-argument function object, so it can be handed to
 * composables as a callback and kept with remember.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationDto
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the same state references as VideoFlowTabRealtimeCollector; both pass replace = true to
 * loadVideos.
 */
internal class VideoFlowTabReloadAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val currentUser: UserEntity,
    private val pullRefreshingVideos: MutableState<Boolean>,
    private val offset: MutableIntState,
    private val videos: MutableState<List<PhpPublicationDto>>
) : () -> Unit {
    // Reloads the video list from the start.
    override fun invoke() = loadVideos(
        scope = scope,
        loading = loading,
        currentUser = currentUser,
        pullRefreshingVideos = pullRefreshingVideos,
        offset = offset,
        videos = videos,
        replace = true
    )
}
