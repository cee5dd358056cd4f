package com.example.ui.home

internal class StoryItemsContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
  /**
   * Content type of the item at position index, which must be within items.
   */
  override fun invoke(index: Int) = contentType(items[index])
}
