/*
 * Toggles a LIKE reaction for the current user, broadcasts the reaction change, then runs
 * onChanged.
 */
package com.example.ui.home

import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PrimeRealtimeClient

suspend fun likePublicationAndNotify(
    currentUser: UserEntity,
    publication: PhpPublicationDto,
    onChanged: () -> Unit
) {
    togglePublicationReaction(currentUser.id, publication, "LIKE")
    PrimeRealtimeClient.sendAppChanged(
        currentUser.id,
        "publication",
        "reaction",
        publication.id
    )
    // Reached only if both earlier calls complete without throwing.
    onChanged()
}
