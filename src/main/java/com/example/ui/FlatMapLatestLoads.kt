/*
 * Turns a boolean flag into a stream of load passes: true forwards the repository's observation of
 * all passes, false emits one empty list and completes.
 */
package com.example.ui

import com.example.data.LoadPass
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class FlatMapLatestLoads(
    private val viewModel: LoadMarketViewModel
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<LoadPass>>,
        value: Boolean
    ) {
        val flow = if (value) {
            viewModel.repository.observeAllLoadPasses()
        } else {
            flowOf(emptyList())
        }
        collector.emitAll(flow)
    }
}
