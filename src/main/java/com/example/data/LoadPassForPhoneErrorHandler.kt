/*
 * Turns a failed load-pass-for-phone flow into a null pass after reporting the error as a GET
 * operation on path.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<LoadPass?>.handleLoadPassForPhoneError(
    error: Throwable,
    path: String
) {
    // First Firestore exception anywhere in the cause chain
    val firestoreException = generateSequence(error) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()

    // Plain cancellation is propagated, not swallowed
    if (firestoreException == null && error is CancellationException) {
        // A cancellation that wraps a Firestore exception is not rethrown; it is reported and null
        // is emitted.
        throw error
    }

    (firestoreException ?: error as? Exception)?.let {
        handleFirestoreError(it, OperationType.GET, path)
    }
    emit(null)
}
