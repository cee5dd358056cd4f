package com.example.ui.home

/**
 * Gives every tab a null key, so tabs fall back to position.
 */
internal object TabNoItemKey : (HomeTab) -> Nothing? {
    override fun invoke(p1: HomeTab): Nothing? = null
}
