package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

class ActiveLoadContactsErrorHandler(private val path: String) {
    suspend fun handle(collector: FlowCollector<Map<String, LoadContact>>, error: Throwable) {
        // Look for a Firestore error anywhere in the cause chain
        val firestoreException = generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // Plain cancellations are rethrown; everything else falls back to an empty registry
        if (firestoreException != null || error !is CancellationException) {
            // A Firestore error anywhere in the cause chain is reported ahead of the outer error.
            val ex = when {
                firestoreException != null -> firestoreException
                error is Exception -> error
                else -> null
            }
            // Throwables that are not Exceptions go unreported but still end in an empty map.
            if (ex != null) {
                handleFirestoreError(ex, OperationType.LIST, path)
            }
            collector.emit(emptyMap<String, LoadContact>())
        } else {
            throw error
        }
    }
}
