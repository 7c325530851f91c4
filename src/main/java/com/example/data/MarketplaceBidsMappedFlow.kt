/*
 * Wraps a flow of query snapshots and re-emits each one as a list of bids ordered by
 * createdAtMillis, newest first.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MarketplaceBidsMappedFlow(
    private val flow: Flow<QuerySnapshot>
) : Flow<List<LoadBid>> {
    override suspend fun collect(collector: FlowCollector<List<LoadBid>>) {
        // Pending server timestamps are read as local estimates rather than null.
        flow.collect { snapshot ->
            val bids = snapshot.toObjects(LoadBid::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedByDescending { it.createdAtMillis }
            // Emits once per snapshot, including an empty list when the query has no documents.
            collector.emit(bids)
        }
    }
}
