/*
 * Orders pairs by their Int first component alone, ignoring the second value.
 */
package io.dcloud.uniapp.richtext

import kotlin.comparisons.compareValues

internal class PairFirstComparator : Comparator<Pair<Int, *>> {
    override fun compare(left: Pair<Int, *>, right: Pair<Int, *>): Int {
        return compareValues(left.first, right.first)
    }
}
