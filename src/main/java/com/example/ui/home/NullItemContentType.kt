package com.example.ui.home

/**
 * Always returns null, so all items share one content type.
 */
private object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
