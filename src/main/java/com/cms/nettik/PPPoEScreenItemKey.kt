/*
 * Turns a per-item key lambda into an index lookup over items.
 */
package com.cms.nettik

internal class PPPoEScreenItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // As with content types, an out-of-range index throws here.
        return key.invoke(items[index])
    }
}
