package com.example.ui.home

import com.example.data.local.UserEntity

/**
 * Binds a user to onStartCall, so the caller supplies only the video flag, which is passed through
 * unchanged.
 */
internal class UserStartCallAction(
    private val onStartCall: (UserEntity, Boolean) -> Unit,
    private val user: UserEntity
) : (Boolean) -> Unit {
    override fun invoke(video: Boolean) {
                                            onStartCall(user, video)
                                        }
}
