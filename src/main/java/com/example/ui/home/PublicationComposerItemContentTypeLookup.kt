/*
 * Maps a list index to a content type by applying the given function to that item.
 */
package com.example.ui.home

internal class PublicationComposerItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
