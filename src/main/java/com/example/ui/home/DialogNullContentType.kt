package com.example.ui.home

import com.example.data.local.UserEntity

/**
 * Gives every user a null content type, so all rows share one.
 */
internal object DialogNullContentType : (UserEntity) -> Nothing? {
    override fun invoke(user: UserEntity): Nothing? = null
}
