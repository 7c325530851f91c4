/*
 * Binds rejectBid of one LoadMarketViewModel into a one-argument function value, so a caller
 * passing a LoadBid reaches that view model.
 */
package com.example

import com.example.data.LoadBid
import com.example.ui.LoadMarketViewModel

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class RejectBidRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "rejectBid",
    "rejectBid(Lcom/example/data/LoadBid;)V",
    0
), Function1<LoadBid, Unit> {
    override fun invoke(bid: LoadBid) {
        (receiver as LoadMarketViewModel).rejectBid(bid)
    }
}
