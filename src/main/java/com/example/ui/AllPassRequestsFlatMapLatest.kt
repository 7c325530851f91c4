/*
 * Forwards the repository's pass request lists while signedIn is true; when signed out it emits a
 * single empty list and completes, without subscribing to the repository.
 */
package com.example.ui

import com.example.data.PassRequest
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.FlowPreview::class)
internal suspend fun FlowCollector<List<PassRequest>>.allPassRequestsFlatMapLatest(
    viewModel: LoadMarketViewModel,
    signedIn: Boolean,
) {
    (if (signedIn) viewModel.repository.observeAllPassRequests() else flowOf(emptyList())).also { emitAll(it) }
}
