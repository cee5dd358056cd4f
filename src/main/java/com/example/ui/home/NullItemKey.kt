package com.example.ui.home

/**
 * Always returns null, so items get no explicit key.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
