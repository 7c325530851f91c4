/*
 * Turns a flow of bid lists into a UiState flow by collecting the source through
 * BidsSuccessCollector on each collect.
 */
package com.example.ui

import com.example.data.LoadBid
import com.example.data.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BidsSuccessFlow(
    private val source: Flow<List<LoadBid>>,
) : Flow<UiState<List<LoadBid>>> {
    override suspend fun collect(collector: FlowCollector<UiState<List<LoadBid>>>) {
        source.collect(BidsSuccessCollector(collector))
    }
}
