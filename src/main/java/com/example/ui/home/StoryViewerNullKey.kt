package com.example.ui.home

import kotlin.jvm.internal.Lambda

/**
 * Returns null for every item, whatever its type or value.
 */
object StoryViewerNullKey : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
