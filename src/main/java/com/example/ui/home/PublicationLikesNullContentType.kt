package com.example.ui.home

/**
 * Maps every item to null, so all rows share one content type.
 */
internal data object PublicationLikesNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
