/*
 * Wraps each bid list it receives in UiState.Success and passes it on to the wrapped collector.
 */
package com.example.ui

import com.example.data.LoadBid
import com.example.data.UiState
import kotlinx.coroutines.flow.FlowCollector

class BidsSuccessCollector(
    private val collector: FlowCollector<UiState<List<LoadBid>>>,
) : FlowCollector<List<LoadBid>> {
    override suspend fun emit(value: List<LoadBid>) {
        collector.emit(UiState.Success(value))
    }
}
