/*
 * Toggles the current user's LIKE on a publication, announces a reaction change, then calls
 * onChanged.
 */
package com.example.ui.home

import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PrimeRealtimeClient

internal class LikeReactionAction(
    private val currentUser: UserEntity,
    private val publication: PhpPublicationDto,
    private val onChanged: () -> Unit
) : suspend () -> Unit {
    /**
     * This follows the same order as the dislike action, and only the reaction string differs.
     * onChanged is skipped if an earlier call throws.
     */
    override suspend fun invoke() {
        togglePublicationReaction(currentUser.id, publication, "LIKE")
        PrimeRealtimeClient.sendAppChanged(currentUser.id, "publication", "reaction", publication.id)
        onChanged()
    }
}
