/*
 * Binds cancelBooking of one LoadMarketViewModel into a two-argument function value that takes a
 * LoadListing and its list of bids.
 */
package com.example

import com.example.data.LoadBid
import com.example.data.LoadListing
import com.example.ui.LoadMarketViewModel

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class CancelBookingRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "cancelBooking",
    "cancelBooking(Lcom/example/data/LoadListing;Ljava/util/List;)V",
    0
), Function2<LoadListing, List<LoadBid>, Unit> {
    override fun invoke(load: LoadListing, bids: List<LoadBid>) {
        (receiver as LoadMarketViewModel).cancelBooking(load, bids)
    }
}
