package com.example.data

/** Orders bids by [LoadBid.createdAtMillis], newest first. */
class NewestBidFirst : Comparator<LoadBid> {
    /**
     * Arguments are swapped so the larger timestamp sorts first; equal timestamps compare as 0.
     */
    override fun compare(a: LoadBid, b: LoadBid) = compareValues(b.createdAtMillis, a.createdAtMillis)
}
