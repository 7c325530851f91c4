package com.example.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each bids query snapshot from [source] to a list of [LoadBid]s through [BidsForPosterMapCollector].
 */
class BidsMapFlow(private val source: Flow<QuerySnapshot>) : Flow<List<LoadBid>> {
    override suspend fun collect(collector: FlowCollector<List<LoadBid>>) {
        // Each collect starts a fresh collection of source; BidsForPosterMapCollector does the mapping for
        // every snapshot.
        source.collect(BidsForPosterMapCollector(collector))
    }
}
