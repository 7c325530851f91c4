/*
 * Forwards each load-listing list to the wrapped collector as UiState.Success, so downstream code
 * receives UiState values instead of raw lists.
 */
package com.example.ui

import com.example.data.LoadListing
import com.example.data.UiState
import kotlinx.coroutines.flow.FlowCollector

class LoadsSuccessCollector(
    private val collector: FlowCollector<UiState<List<LoadListing>>>,
) : FlowCollector<List<LoadListing>> {
    override suspend fun emit(value: List<LoadListing>) {
        collector.emit(UiState.Success(value))
    }
}
