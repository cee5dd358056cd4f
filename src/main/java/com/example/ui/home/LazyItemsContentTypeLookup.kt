/*
 * Maps an index to the content type computed for the item there.
 */
package com.example.ui.home

private class LazyItemsContentTypeLookup(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>
) : (Int) -> Any?{
	override fun invoke(index: Int) : Any? = contentType(items[index])
}
