package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class PassRequestsCatchHandler(private val path: String) {

    // Reports the first Firestore error in the cause chain and falls back to an empty list.
    suspend operator fun invoke(collector: FlowCollector<List<PassRequest>>, t: Throwable) {
        val firestoreEx = generateSequence(t) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // Plain cancellation propagates without being reported or replaced by an empty list.
        if (firestoreEx == null && t is CancellationException) throw t
        val root = firestoreEx ?: (t as? Exception)
        if (root != null) {
            handleFirestoreError(root, OperationType.LIST, path)
        }
        // The error is swallowed, so collection ends normally with an empty list instead of
        // failing.
        collector.emit(emptyList())
    }
}
