package com.example.ui.home

/**
 * A content type function that ignores its argument and always returns null.
 */
internal object PublicationComposerNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
