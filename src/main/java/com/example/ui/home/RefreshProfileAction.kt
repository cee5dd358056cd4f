/*
 * Packages the profile-refresh inputs as a no-argument callback, so the same user, scope and state
 * holders reach refreshProfile on every call. The MutableState holders themselves are passed, not
 * their current values, so any change made through them is seen by every other reader of those
 * holders.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState

import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PhpStoryDto

import kotlinx.coroutines.CoroutineScope

/**
 * Forwards the captured state holders to refreshProfile each time it is invoked.
 */
internal class RefreshProfileAction(
    val currentUser: UserEntity,
    val scope: CoroutineScope,
    val refreshInProgress: MutableState<Boolean>,
    val user: UserEntity,
    val pullRefreshingProfile: MutableState<Boolean>,
    val publications: MutableState<List<PhpPublicationDto>>,
    val loadingPublications: MutableState<Boolean>,
    val profileUser: MutableState<UserEntity?>,
    val profileMessage: MutableState<String?>,
    val stories: MutableState<List<PhpStoryDto>>): () -> Unit {
    override fun invoke() {
        // Arguments follow the constructor's parameter order.
        refreshProfile(
            currentUser,
            scope,
            refreshInProgress,
            user,
            pullRefreshingProfile,
            publications,
            loadingPublications,
            profileUser,
            profileMessage,
            stories,
        )
    }
}
