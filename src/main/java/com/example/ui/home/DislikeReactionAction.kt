/*
 * Toggles the current user's DISLIKE on a publication, announces a reaction change, then calls
 * onChanged.
 */
package com.example.ui.home

import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PrimeRealtimeClient

internal class DislikeReactionAction(
    private val currentUser: UserEntity,
    private val publication: PhpPublicationDto,
    private val onChanged: () -> Unit
) : suspend () -> Unit {
    /**
     * onChanged runs only after both suspend calls return; if either throws, it is skipped.
     */
    override suspend fun invoke() {
        togglePublicationReaction(currentUser.id, publication, "DISLIKE")
        PrimeRealtimeClient.sendAppChanged(currentUser.id, "publication", "reaction", publication.id)
        onChanged()
    }
}
