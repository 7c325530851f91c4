/*
 * Exposes a load-listing flow as a UiState flow. Each collect runs the source through a new
 * LoadsSuccessCollector around the caller's collector.
 */
package com.example.ui

import com.example.data.LoadListing
import com.example.data.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LoadsSuccessFlow(
    private val source: Flow<List<LoadListing>>,
) : Flow<UiState<List<LoadListing>>> {
    override suspend fun collect(collector: FlowCollector<UiState<List<LoadListing>>>) {
        source.collect(LoadsSuccessCollector(collector))
    }
}
