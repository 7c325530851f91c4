package com.example.ui

import com.example.data.LoadListing
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

/**
 * Loads keep the first listing per id; failures reach the view model's LoadsErrorHandler.
 */
@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.FlowPreview::class)
internal suspend fun FlowCollector<List<LoadListing>>.allLoadsFlatMapLatest(
    viewModel: LoadMarketViewModel,
    // Only used to restart the subscription; the value itself is ignored.
    ticker: Int,
) {
    viewModel.repository.observeAllMarketplaceLoads()
        .map { loads -> loads.distinctBy { it.id } }
        .also { emitAll(it) }
}
