/*
 * Sorts by profileSaved descending, and both arguments are cast to UserProfile.
 */
package com.example.data

class ProfileSavedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as UserProfile).profileSaved,
        (a as UserProfile).profileSaved
    )
}
