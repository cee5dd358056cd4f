/*
 * A click action that flips whether one user's id is in the shared mention set. It assigns a new
 * set instead of changing the old one, so anything reading the state sees the change.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState

import com.example.data.local.UserEntity

internal class PublicationComposerToggleMention(
    private val user: UserEntity,
    private val mentionedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        val isMentionSelected = mentionedIds.value.contains(user.id)
        mentionedIds.value =
            if (isMentionSelected) {
                mentionedIds.value - user.id
            } else {
                mentionedIds.value + user.id
            }
    }
}
