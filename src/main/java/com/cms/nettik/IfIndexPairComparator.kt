/*
 * Orders pairs by their Int first element, ascending, and ignores the second element.
 */
package com.cms.nettik

class IfIndexPairComparator : Comparator<Pair<Int, Any?>> {
    override fun compare(a: Pair<Int, Any?>, b: Pair<Int, Any?>): Int = compareValues(a.first, b.first)
}
