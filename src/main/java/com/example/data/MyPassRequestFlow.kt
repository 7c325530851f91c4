/*
 * Streams one carrier's pass request from Firestore to a collector as nullable PassRequest values.
 * Each document snapshot becomes null when the document is absent, otherwise a PassRequest whose
 * pending server timestamps are filled with local estimates; errors in the flow go to
 * handleFirestoreError along with the document path.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

internal class MyPassRequestFlow(
    private val carrierId: String,
    private val repository: LoadMarketRepository,
) {
    suspend operator fun invoke(collector: FlowCollector<PassRequest?>) {
        // A blank id emits a single null and returns without opening a snapshot listener.
        if (carrierId.isBlank()) {
            collector.emit(null)
            return
        }

        val path = "pass_requests/$carrierId"
        collector.emitAll(
            repository.db.collection("pass_requests")
                .document(carrierId)
                .snapshots()
                .map { snapshot ->
                    if (!snapshot.exists()) {
                        null
                    } else {
                        snapshot.toObject(
                            PassRequest::class.java,
                            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
                        )
                    }
                }
                .catch {
                    handleFirestoreError(it, OperationType.GET, path, carrierId)
                },
        )
    }
}
