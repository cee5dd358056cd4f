/*
 * Renders the publication at index in items as a PublicationCard for a signed-in viewer. Its
 * refresh callback calls refreshProfile with the profile screen's shared MutableState holders, and
 * its comments callback writes the post into selectedComments.
 */
package com.example.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PhpStoryDto
import kotlinx.coroutines.CoroutineScope

// Row of the publications list in UserProfileTab; nothing is shown without a signed-in user.
@Composable
internal fun LazyItemScope.UserProfileTabItemContent(
    items: List<PhpPublicationDto>,
    index: Int,
    currentUser: UserEntity?,
    coroutineScope: CoroutineScope,
    user: UserEntity?,
    profileUser: MutableState<UserEntity?>,
    onOpenProfile: (UserEntity) -> Unit,
    refreshInProgress: MutableState<Boolean>,
    pullRefreshingProfile: MutableState<Boolean>,
    publications: MutableState<List<PhpPublicationDto>>,
    loadingPublications: MutableState<Boolean>,
    profileMessage: MutableState<String?>,
    stories: MutableState<List<PhpStoryDto>>,
    selectedComments: MutableState<PhpPublicationDto?>,
) {
    // There is no bounds check here, so index must lie within items even when currentUser is null,
    // or an IndexOutOfBoundsException is thrown.
    val post = items[index]
    if (currentUser != null) {
        // The lambda is rebuilt only when one of these four keys changes; the other states it
        // passes are the ones captured when it was last built.
        val onRefresh: () -> Unit = remember(currentUser, coroutineScope, user, profileUser) {
            {
                // refreshProfile receives the MutableState holders themselves, not their values,
                // so whatever it writes into publications, stories, profileMessage and the loading
                // flags is seen by every other reader of those holders.
                refreshProfile(
                    currentUser,
                    coroutineScope,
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
        // Keyed on post alone, so a row that is rebound to another publication gets a new lambda
        // that stores that publication.
        val onOpenComments: () -> Unit = remember(post) {
            { selectedComments.value = post }
        }
        // The null and false arguments are constants passed in every row; only the viewer, the
        // post and the three callbacks vary.
        PublicationCard(
            currentUser,
            null,
            post,
            false,
            onRefresh,
            onOpenComments,
            onOpenProfile,
            null,
            false,
            null,
        )
    }
}
