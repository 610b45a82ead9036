package ro.priretro.pravila.ui

import kotlin.comparisons.compareValues

// Orders pairs by their first (integer) component.
class PairFirstComparator<T> : Comparator<Pair<Int, T>> {
    /**
     * Second components are ignored, so pairs with equal first values compare as 0.
     */
    override fun compare(a: Pair<Int, T>, b: Pair<Int, T>): Int = compareValues(a.first, b.first)
}
