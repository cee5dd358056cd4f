package com.example.ui.home

internal class StoryItemsContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
  /**
   * Content type of the item at position p1, which must be within items.
   */
  override fun invoke(p1: Int) = contentType(items[p1])
}
