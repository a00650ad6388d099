/*
 * Turns a per-item content-type lambda into an index lookup over items.
 */
package com.cms.nettik

internal class PPPoEScreenItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws from the list lookup.
        return contentType.invoke(items[index])
    }
}
