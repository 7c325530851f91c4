/*
 * Binds a load and its bid list to a cancel callback, so a no-argument action can later pass both
 * on unchanged.
 */
package com.example.ui.screens

import com.example.data.LoadBid
import com.example.data.LoadListing

internal class CancelLoadBookingLambda(
    private val onCancelBooking: (LoadListing, List<LoadBid>) -> Unit,
    private val load: LoadListing,
    private val bidsForLoad: List<LoadBid>
) : () -> Unit {

    override fun invoke() {
        onCancelBooking(load, bidsForLoad)
    }
}
