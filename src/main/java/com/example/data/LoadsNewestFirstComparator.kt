/*
 * Orders LoadListing values by createdAtMillis descending; larger timestamps sort first.
 */
package com.example.data

class LoadsNewestFirstComparator : Comparator<LoadListing> {
    // Newest first
    override fun compare(a: LoadListing, b: LoadListing): Int = compareValues(b.createdAtMillis, a.createdAtMillis)
}
