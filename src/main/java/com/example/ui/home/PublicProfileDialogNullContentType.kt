package com.example.ui.home

/**
 * Returns null for every input, so no item gets its own content type.
 */
object PublicProfileDialogNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
