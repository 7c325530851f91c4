/*
 * Turns each incoming value, which must be a Firestore QuerySnapshot, into LoadBid objects sorted
 * newest first by createdAtMillis, and passes that list on to the downstream collector.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class BidsForPosterMapCollector<T>(
    private val downstream: FlowCollector<List<LoadBid>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any other value type fails here with a ClassCastException.
        val qs = value as QuerySnapshot
        val list = qs.toObjects(
            LoadBid::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
        ).sortedByDescending { it.createdAtMillis }
        downstream.emit(list)
    }
}
