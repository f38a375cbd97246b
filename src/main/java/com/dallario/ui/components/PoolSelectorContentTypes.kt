/*
 * Maps each list index to the content type its item yields from contentType.
 */
package com.dallario.ui.components

internal class PoolSelectorContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
