/*
 * Binds updateSearchQuery of one LoadMarketViewModel into a one-argument function value, so a
 * caller passing the query string reaches that view model.
 */
package com.example

import com.example.ui.LoadMarketViewModel

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class UpdateSearchQueryRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "updateSearchQuery",
    "updateSearchQuery(Ljava/lang/String;)V",
    0
), Function1<String, Unit> {
    override fun invoke(query: String) {
        (receiver as LoadMarketViewModel).updateSearchQuery(query)
    }
}
