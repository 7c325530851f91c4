/*
 * Captures a load, its bid list and a cancel-booking callback, and passes the two captured values
 * to that callback each time it is invoked.
 */
package com.example.ui.screens

import com.example.data.LoadBid
import com.example.data.LoadListing

internal class CancelPartnerBookingLambda(
    private val onCancelBooking: (LoadListing, List<LoadBid>) -> Unit,
    private val load: LoadListing,
    private val bidsForLoad: List<LoadBid>
) : () -> Unit {

    override fun invoke() {
        onCancelBooking(load, bidsForLoad)
    }
}
