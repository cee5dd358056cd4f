/*
 * Content-type function returning null for every item, whatever its value.
 */
package com.example.ui.home

object StoryViewerNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
