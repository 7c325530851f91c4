package com.example.ui

import com.example.data.LoadBid
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

/**
 * Bids keep the first entry per id; failures reach the view model's BidsStateErrorHandler.
 */
@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.FlowPreview::class)
internal suspend fun FlowCollector<List<LoadBid>>.allBidsFlatMapLatest(
    viewModel: LoadMarketViewModel,
    // Only used to restart the subscription; the value itself is ignored.
    ticker: Int,
) {
    viewModel.repository.observeAllMarketplaceBids()
        .map { bids -> bids.distinctBy { it.id } }
        .also { emitAll(it) }
}
