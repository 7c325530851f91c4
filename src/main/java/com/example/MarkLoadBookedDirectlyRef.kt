/*
 * Binds markLoadBookedDirectly of one LoadMarketViewModel into a two-argument function value that
 * takes a LoadListing and its bid list, with no single bid chosen.
 */
package com.example

import com.example.data.LoadBid
import com.example.data.LoadListing
import com.example.ui.LoadMarketViewModel

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class MarkLoadBookedDirectlyRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "markLoadBookedDirectly",
    "markLoadBookedDirectly(Lcom/example/data/LoadListing;Ljava/util/List;)V",
    0
), Function2<LoadListing, List<LoadBid>, Unit> {
    /**
     * The cast holds because receiver is the view model given to the constructor.
     */
    override fun invoke(load: LoadListing, bids: List<LoadBid>) {
        (receiver as LoadMarketViewModel).markLoadBookedDirectly(load, bids)
    }
}
