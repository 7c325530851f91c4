/*
 * Binds markBidBooked of one LoadMarketViewModel into a three-argument function value that takes
 * the load, the chosen bid and the full bid list.
 */
package com.example

import com.example.data.LoadBid
import com.example.data.LoadListing
import com.example.ui.LoadMarketViewModel

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class MarkBidBookedRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    3,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "markBidBooked",
    "markBidBooked(Lcom/example/data/LoadListing;Lcom/example/data/LoadBid;Ljava/util/List;)V",
    0
), Function3<LoadListing, LoadBid, List<LoadBid>, Unit> {
    /**
     * Arguments pass on in the order the descriptor lists them: load, then bid, then bids.
     */
    override fun invoke(load: LoadListing, bid: LoadBid, bids: List<LoadBid>) {
        (receiver as LoadMarketViewModel).markBidBooked(load, bid, bids)
    }
}
