/*
 * Records a REPOST interaction for the publication through the PHP service, announces it over the
 * realtime client, then calls onChanged; the three steps run strictly in sequence.
 */
package com.example.ui.home

import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PhpPublicationInteractionRequest
import com.example.data.remote.PrimeRealtimeClient

suspend fun repostPublicationAndNotify(
    publication: PhpPublicationDto,
    currentUser: UserEntity,
    onChanged: () -> Unit
) {
    // An exception here propagates and skips both the notification and the callback.
    PhpApiClient.service.publicationInteraction(
        PhpPublicationInteractionRequest(
            "REPOST",
            publication.id,
            currentUser.id
        )
    )
    PrimeRealtimeClient.sendAppChanged(
        currentUser.id,
        "publication",
        "repost",
        publication.id
    )
    onChanged()
}
