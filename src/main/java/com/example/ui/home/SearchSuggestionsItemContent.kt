/*
 * Renders one search-suggestion row: it looks up the user at the given index and shows a
 * UserSearchCard, whose callbacks each pass that same user back to the matching handler.
 */
package com.example.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.local.UserEntity

internal class SearchSuggestionsItemContent(
    private val items: List<UserEntity>,
    private val onToggleFollow: (UserEntity) -> Unit,
    private val onToggleBlock: (UserEntity) -> Unit,
    private val onStartCall: (UserEntity, Boolean) -> Unit,
    private val onOpenProfile: (UserEntity) -> Unit
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws, so it must refer to this same list.
        val user = items[index]
        UserSearchCard(
            user = user,
            onFollowToggle = { onToggleFollow(user) },
            onBlockToggle = { onToggleBlock(user) },
            onCall = { video -> onStartCall(user, video) },
            onCardClick = { onOpenProfile(user) }
        )
    }
}
