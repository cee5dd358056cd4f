package com.example.ui.home

internal class StoryItemsKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
  /**
   * Key of the item at position p1, which must be within items.
   */
  override fun invoke(p1: Int) = key(items[p1])
}
