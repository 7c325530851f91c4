/*
 * Binds saveTripTrackingOnBid of one LoadMarketViewModel into a four-argument function value that
 * takes a bid, an advance, a balance and a vehicle number.
 */
package com.example

import com.example.data.LoadBid
import com.example.ui.LoadMarketViewModel

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class SaveTripTrackingOnBidRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    4,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "saveTripTrackingOnBid",
    "saveTripTrackingOnBid(Lcom/example/data/LoadBid;JJLjava/lang/String;)V",
    0
), Function4<LoadBid, Long, Long, String, Unit> {
    /**
     * advance and balance arrive as Long, which matches the two J entries in the descriptor.
     */
    override fun invoke(bid: LoadBid, advance: Long, balance: Long, vehicleNumber: String) {
        (receiver as LoadMarketViewModel).saveTripTrackingOnBid(bid, advance, balance, vehicleNumber)
    }
}
