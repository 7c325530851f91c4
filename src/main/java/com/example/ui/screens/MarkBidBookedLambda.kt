/*
 * Fixes a load and its bid list, so a caller that supplies only the chosen bid triggers
 * onMarkBidBooked with all three values.
 */
package com.example.ui.screens

import com.example.data.LoadBid
import com.example.data.LoadListing

internal class MarkBidBookedLambda(
    private val onMarkBidBooked: (LoadListing, LoadBid, List<LoadBid>) -> Unit,
    private val load: LoadListing,
    private val bidsForLoad: List<LoadBid>
) : (LoadBid) -> Unit {

    override fun invoke(bid: LoadBid) {
        onMarkBidBooked(load, bid, bidsForLoad)
    }
}
