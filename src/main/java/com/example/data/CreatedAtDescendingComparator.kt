/*
 * Casts both arguments to UserNotification, so other element types throw ClassCastException.
 */
package com.example.data

/**
 * Orders by date, descending (newest first).
 */
internal class CreatedAtDescendingComparator<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val notificationA = a as UserNotification
        val notificationB = b as UserNotification
        // Passing b first reverses the ascending order of createdAtMillis.
        return compareValues(notificationB.createdAtMillis, notificationA.createdAtMillis)
    }
}
