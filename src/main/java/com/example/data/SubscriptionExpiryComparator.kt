/*
 * Returns the previous comparator's result unless it is zero, and then puts the larger
 * subscriptionExpiryMillis first.
 */
package com.example.data

class SubscriptionExpiryComparator<T : UserProfile>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(
            b.subscriptionExpiryMillis,
            a.subscriptionExpiryMillis
        )
    }
}
