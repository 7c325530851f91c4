/*
 * Turns a failed booked-shared-load-ids flow into an empty set after reporting the error as a LIST
 * operation on path.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Set<String>>.handleBookedSharedLoadIdsError(
    error: Throwable,
    path: String
) {
    // First Firestore exception anywhere in the cause chain
    val firestoreException = generateSequence(error) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()

    // Plain cancellation is propagated, not swallowed
    if (firestoreException == null && error is CancellationException) {
        throw error
    }

    (firestoreException ?: error as? Exception)?.let {
        // An Error with no Firestore cause is not reported here, yet the empty set is still
        // emitted.
        handleFirestoreError(it, OperationType.LIST, path)
    }
    emit(emptySet())
}
