/*
 * Draws one mention chip for the user at a list index. The chip shows as selected while that
 * user's id is in the shared mentioned-id set, and its click handler is built around that same
 * state.
 */
package com.example.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.data.local.UserEntity

internal class PublicationComposerItemContent(
    private val items: List<UserEntity>,
    private val mentionedIdsState: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        // Reading mentionedIdsState.value here makes the chip recompose when the set changes, so
        // the selection stays current.
        val selected = user.id in mentionedIdsState.value
        // Keyed only on user, because the state object is fixed for this instance; the handler is
        // rebuilt only when the index shows a different user.
        val onClick = remember(user) {
            PublicationComposerToggleMention(user, mentionedIdsState)
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { PublicationComposerMentionLabel(user) },
        )
    }
}
