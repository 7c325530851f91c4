/*
 * Turns each upstream query snapshot into a newest-first list of load passes for the downstream
 * collector.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class AllLoadPassesCollector<T>(private val downstream: FlowCollector<List<LoadPass>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val snapshot = value as QuerySnapshot
        // Pending server timestamps read as local estimates, so new passes are not sorted as
        // undated.
        val passesList = snapshot.toObjects(LoadPass::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        // Sort passes by createdAt descending in memory
        val sorted = passesList.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
        downstream.emit(sorted)
    }
}
