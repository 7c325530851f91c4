/*
 * Breaks ties of the previous comparator by putting newer createdAt first, with a missing
 * timestamp counted as 0.
 */
package com.example.data

class CreatedAtComparator<T : UserProfile>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var previousCompare = previous.compare(a, b)
        if (previousCompare == 0) {
            // For example, a at 2000 and b at 1000 gives compareValues(1000, 2000) < 0, so a comes
            // first.
            previousCompare = compareValues(
                b.createdAt?.toDate()?.time ?: 0L,
                a.createdAt?.toDate()?.time ?: 0L
            )
        }
        return previousCompare
    }
}
