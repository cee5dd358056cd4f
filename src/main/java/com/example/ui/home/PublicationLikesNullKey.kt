package com.example.ui.home

/**
 * Maps every item to null, so the list falls back to position-based keys.
 */
internal data object PublicationLikesNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
