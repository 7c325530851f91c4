/*
 * Captures a load and its bids, and passes both to onMarkLoadBookedDirectly each time the
 * no-argument action runs.
 */
package com.example.ui.screens

import com.example.data.LoadBid
import com.example.data.LoadListing

internal class MarkLoadBookedLambda(
    private val onMarkLoadBookedDirectly: (LoadListing, List<LoadBid>) -> Unit,
    private val load: LoadListing,
    private val bidsForLoad: List<LoadBid>
) : () -> Unit {

    override fun invoke() {
        onMarkLoadBookedDirectly(load, bidsForLoad)
    }
}
