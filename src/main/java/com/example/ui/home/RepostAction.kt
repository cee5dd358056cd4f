/*
 * Reposts a publication for the current user. It sends a REPOST request with no comment id, then a
 * repost broadcast, then calls onChanged.
 */
package com.example.ui.home

import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PhpPublicationInteractionRequest
import com.example.data.remote.PrimeRealtimeClient

internal class RepostAction(
    private val publication: PhpPublicationDto,
    private val currentUser: UserEntity,
    private val onChanged: () -> Unit
) : suspend () -> Unit {
    /**
     * The request's result is not read. onChanged runs only when the request and the broadcast
     * both return without throwing.
     */
    override suspend fun invoke() {
        PhpApiClient.service.publicationInteraction(
            PhpPublicationInteractionRequest(
                action = "REPOST",
                publicationId = publication.id,
                userId = currentUser.id
            )
        )
        PrimeRealtimeClient.sendAppChanged(currentUser.id, "publication", "repost", publication.id)
        onChanged()
    }
}
