package com.example.ui

import com.example.data.LoadBid
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

/**
 * Errors from observing or deduplicating bids go to emitAllBidsFallback rather than ending the
 * collector.
 */
@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.FlowPreview::class)
internal suspend fun FlowCollector<List<LoadBid>>.allBidsFlatMapLatest(
    viewModel: LoadMarketViewModel,
    // Only used to restart the subscription; the value itself is ignored.
    ticker: Int,
) {
    viewModel.repository.observeAllMarketplaceBids()
        .map(::deduplicateBids)
        .catch(::emitAllBidsFallback)
        .also { emitAll(it) }
}
