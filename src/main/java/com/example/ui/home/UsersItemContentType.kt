/*
 * Index-based content-type lookup over an untyped list, applying contentType to items[index].
 */
package com.example.ui.home

internal class UsersItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
