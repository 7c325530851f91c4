/*
 * Sorts listings by createdAtMillis, largest first; for example, 200 comes before 100.
 */
package com.example.ui

import com.example.data.LoadListing

class NewestFirstComparator : Comparator<LoadListing> {
    override fun compare(first: LoadListing, second: LoadListing): Int =
        second.createdAtMillis.compareTo(first.createdAtMillis)
}
