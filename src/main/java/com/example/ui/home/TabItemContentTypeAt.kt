/*
 * Looks up a tab by index and returns its content type.
 */
package com.example.ui.home

internal class TabItemContentTypeAt(val contentType: (HomeTab) -> Any?, val items: List<HomeTab>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index]) }
