package com.example.ui.home

internal class StoryItemsKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
  /**
   * Key of the item at position index, which must be within items.
   */
  override fun invoke(index: Int) = key(items[index])
}
