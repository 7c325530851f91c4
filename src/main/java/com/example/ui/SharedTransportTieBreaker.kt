package com.example.ui

import com.example.data.LoadListing

/**
 * Breaks ties of the previous comparator by the shared transport flag, so loads that are
 * not shared transport come before shared transport ones.
 */
class SharedTransportTieBreaker(
    private val previous: Comparator<LoadListing>,
) : Comparator<LoadListing> {
    override fun compare(a: LoadListing, b: LoadListing): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        // False sorts before true; equal flags return 0, so a stable sort keeps input order.
        return compareValues(a.isSharedTransportLoad, b.isSharedTransportLoad)
    }
}
