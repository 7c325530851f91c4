/*
 * Turns each Firestore query snapshot into a sorted PassRequest list and emits it downstream:
 * status PENDING first, then ACTIVE, then any other status, with larger createdAtMillis first
 * inside each group.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PassRequestsFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<List<PassRequest>> {
    override suspend fun collect(collector: FlowCollector<List<PassRequest>>) {
        source.collect(object : FlowCollector<QuerySnapshot> {
            override suspend fun emit(value: QuerySnapshot) {
                // Pending server timestamps are filled with local estimates instead of being left
                // null.
                val list = value.toObjects(PassRequest::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                // Example: ACTIVE@300, PENDING@100, PENDING@200 emits PENDING@200, PENDING@100,
                // ACTIVE@300.
                collector.emit(
                    list.sortedWith(
                        passRequestsPendingActiveOthersComparator.thenByDescending { it.createdAtMillis },
                    )
                )
            }
        })
    }

    // PENDING first, then ACTIVE, then everything else
    private val passRequestsPendingActiveOthersComparator: Comparator<PassRequest> =
        compareBy<PassRequest> { pr ->
            when (pr.status) {
                "PENDING" -> 0
                "ACTIVE" -> 1
                else -> 2
            }
        }
}
