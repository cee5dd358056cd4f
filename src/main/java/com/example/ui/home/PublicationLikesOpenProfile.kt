/*
 * Click handler that converts the held PhpUserDto with toUserEntity only when invoked, then passes
 * the result to onOpenProfile.
 */
package com.example.ui.home

import com.example.data.local.UserEntity
import com.example.data.remote.PhpUserDto
import com.example.data.remote.toUserEntity

internal class PublicationLikesOpenProfile(
    private val onOpenProfile: (UserEntity) -> Unit,
    private val user: PhpUserDto,
) : () -> Unit {
    override fun invoke() {
        onOpenProfile(user.toUserEntity())
    }
}
