/*
 * Binds filterLoads of one LoadMarketViewModel into a two-argument function value that returns the
 * filtered list of LoadListing.
 */
package com.example

import com.example.data.LoadListing
import com.example.data.SharedFilterState
import com.example.ui.LoadMarketViewModel

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class FilterLoadsRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "filterLoads",
    "filterLoads(Ljava/util/List;Lcom/example/data/SharedFilterState;)Ljava/util/List;",
    0
), Function2<List<LoadListing>, SharedFilterState, List<LoadListing>> {
    override fun invoke(loads: List<LoadListing>, filter: SharedFilterState): List<LoadListing> {
        // The result comes straight from filterLoads, given the loads and the SharedFilterState;
        // this wrapper adds no filtering of its own.
        return (receiver as LoadMarketViewModel).filterLoads(loads, filter)
    }
}
