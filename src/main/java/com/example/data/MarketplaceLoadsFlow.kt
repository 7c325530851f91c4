package com.example.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps Firestore query snapshots to [LoadListing] rows, newest posts first.
 */
class MarketplaceLoadsFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<List<LoadListing>> {
    /**
     * Cold flow: each call to collect starts a new collection of source, and the mapping runs per
     * snapshot.
     */
    override suspend fun collect(collector: FlowCollector<List<LoadListing>>) {
        source.collect(MarketplaceLoadsMapCollector(collector))
    }
}
