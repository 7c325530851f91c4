/*
 * Binds clearFilters of one LoadMarketViewModel into a no-argument function value; each invoke
 * casts the stored receiver back and calls it.
 */
package com.example

import com.example.ui.LoadMarketViewModel

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class ClearFiltersRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "clearFilters",
    "clearFilters()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as LoadMarketViewModel).clearFilters()
    }
}
