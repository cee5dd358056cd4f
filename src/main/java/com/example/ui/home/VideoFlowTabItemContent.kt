/*
 * Renders one row of the video flow list: the publication at the given index goes to
 * VideoFlowItem, flagged as focused when the index equals focusedIndex, along with remembered
 * reload and comment-selection actions built from caller-owned state.
 */
package com.example.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationDto
import kotlinx.coroutines.CoroutineScope

internal class VideoFlowTabItemContent(
    private val items: List<PhpPublicationDto>,
    private val currentUser: UserEntity,
    private val contacts: List<UserEntity>,
    private val scope: CoroutineScope,
    private val onOpenProfile: (String) -> Unit,
    private val focusedIndex: State<Int>,
    private val loading: MutableState<Boolean>,
    private val pullRefreshingVideos: MutableState<Boolean>,
    private val offset: MutableIntState,
    private val videos: MutableState<List<PhpPublicationDto>>,
    private val selectedComments: MutableState<PhpPublicationDto?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val publication = items[index]
        VideoFlowItem(
            currentUser,
            contacts,
            publication,
            index == focusedIndex.value,
            remember(this.scope, currentUser) {
                VideoFlowTabReloadAction(
                    scope = this.scope,
                    loading = loading,
                    currentUser = currentUser,
                    pullRefreshingVideos = pullRefreshingVideos,
                    offset = offset,
                    videos = videos
                )
            },
            remember(publication) { VideoFlowTabSelectCommentsAction(publication, selectedComments) },
            onOpenProfile,
            with(scope) {
                Modifier
                    .fillParentMaxSize()
            }
        )
    }
}
