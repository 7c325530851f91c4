/*
 * Holds one bid and an optional load. When invoked, it books that bid against the load and passes
 * an empty bid list.
 */
package com.example.ui.screens

import com.example.data.LoadBid
import com.example.data.LoadListing

internal class MarkBidBookedWithoutBidsLambda(
    private val matchingLoad: LoadListing?,
    private val onMarkBidBooked: (LoadListing, LoadBid, List<LoadBid>) -> Unit,
    private val bid: LoadBid
) : () -> Unit {

    override fun invoke() {
        // If there is no matching load, the call returns and does nothing.
        val targetLoad = matchingLoad ?: return
        onMarkBidBooked(targetLoad, bid, emptyList())
    }
}
