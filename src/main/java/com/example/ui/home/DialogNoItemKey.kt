package com.example.ui.home

import com.example.data.local.UserEntity

/**
 * Gives every user a null key, so items fall back to position.
 */
internal object DialogNoItemKey : (UserEntity) -> Nothing? {
    override fun invoke(p1: UserEntity): Nothing? = null
}
