/*
 * Binds the suspending lookupAutosuggest of one LoadMarketViewModel into a suspend function value
 * that maps a query string to PlaceSuggestion results.
 */
package com.example

import com.example.data.PlaceSuggestion
import com.example.ui.LoadMarketViewModel

/**
 * Arity is 2 because on the JVM a suspend function takes a trailing Continuation, as the
 * descriptor shows.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class LookupAutosuggestRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "lookupAutosuggest",
    "lookupAutosuggest(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0
), suspend (String) -> List<PlaceSuggestion> {
    override suspend fun invoke(query: String): List<com.example.data.PlaceSuggestion> {
        return (receiver as LoadMarketViewModel).lookupAutosuggest(query)
    }
}
