/*
 * Binds onBookLoadOrBidClicked of one LoadMarketViewModel into a one-argument function value, so a
 * click handler that passes a LoadListing reaches that view model.
 */
package com.example

import com.example.data.LoadListing
import com.example.ui.LoadMarketViewModel

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class OnBookLoadOrBidClickedRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "onBookLoadOrBidClicked",
    "onBookLoadOrBidClicked(Lcom/example/data/LoadListing;)V",
    0
), Function1<LoadListing, Unit> {
    override fun invoke(load: LoadListing) {
        (receiver as LoadMarketViewModel).onBookLoadOrBidClicked(load)
    }
}
