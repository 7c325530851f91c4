/*
 * Adapts a collector of listings to accept query snapshots, forwarding each snapshot as listings
 * sorted by LoadsNewestFirstComparator.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class MarketplaceLoadsMapCollector(
    private val downstream: FlowCollector<List<LoadListing>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives pending server timestamps a local value instead of null.
        val result = value.toObjects(LoadListing::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE).sortedWith(LoadsNewestFirstComparator())
        downstream.emit(result)
    }
}
