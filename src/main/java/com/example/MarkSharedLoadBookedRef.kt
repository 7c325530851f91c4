/*
 * Binds markSharedLoadBooked of one LoadMarketViewModel into a one-argument function value that
 * takes the LoadListing to mark.
 */
package com.example

import com.example.data.LoadListing
import com.example.ui.LoadMarketViewModel

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class MarkSharedLoadBookedRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "markSharedLoadBooked",
    "markSharedLoadBooked(Lcom/example/data/LoadListing;)V",
    0
), Function1<LoadListing, Unit> {
    /**
     * receiver is the view model passed to the constructor, so this cast holds.
     */
    override fun invoke(load: LoadListing) {
        (receiver as LoadMarketViewModel).markSharedLoadBooked(load)
    }
}
