package com.example.ui.home

import com.example.data.local.UserEntity

/**
 * Zero-argument callback that passes the captured user to onToggleFollow each time it is invoked.
 */
internal class UserToggleFollowAction(
    private val onToggleFollow: (UserEntity) -> Unit,
    private val user: UserEntity
) : () -> Unit {
    override fun invoke() {
                                    onToggleFollow(user)
                                }
}
