package com.example.ui

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Upstream failures in the repository stream, logging or dedup go to emitAllLoadsFallback instead
 * of failing the collector; downstream errors are not caught.
 */
@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.FlowPreview::class)
internal suspend fun FlowCollector<List<LoadPost>>.allLoadsFlatMapLatest(
    viewModel: LoadMarketViewModel,
    // Only used to restart the subscription; the value itself is ignored.
    ticker: Int,
) {
    viewModel.repository.observeAllMarketplaceLoads()
        .onEach(::logAllLoads)
        .map(::deduplicateFeedLoads)
        .catch(::emitAllLoadsFallback)
        .also { emitAll(it) }
}
