/*
 * Breaks ties of the previous comparator by putting the more recently updated PassRequest first,
 * with a null updatedAt counted as 0.
 */
package com.example.data

class PassRequestUpdatedAtComparator<T : PassRequest>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var previousCompare = previous.compare(a, b)
        if (previousCompare == 0) {
            previousCompare = compareValues(
                b.updatedAt?.toDate()?.time ?: 0L,
                a.updatedAt?.toDate()?.time ?: 0L
            )
        }
        return previousCompare
    }
}
