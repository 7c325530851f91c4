/*
 * Sets the view model's _lastDashboardSyncMillis to the current wall-clock time each time it is
 * invoked with a load list.
 */
package com.example.ui

import com.example.data.LoadListing

internal class SyncTimeUpdater(
    private val viewModel: LoadMarketViewModel,
) : suspend (List<LoadListing>) -> Unit {
    override suspend fun invoke(loads: List<LoadListing>) {
        viewModel._lastDashboardSyncMillis.value = System.currentTimeMillis()
    }
}
