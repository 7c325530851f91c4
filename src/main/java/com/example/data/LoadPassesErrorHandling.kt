/*
 * Turns a failure while loading passes into a logged error plus an empty list, so collectors see
 * no passes instead of an exception. Cancellation without a Firestore cause still propagates.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<List<LoadPass>>.handleLoadPassesError(error: Throwable, path: String) {
    // Walks the error, its cause, that cause's cause and so on, keeping the first
    // FirebaseFirestoreException, or null.
    val firestoreError = generateSequence(error) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()

    // Cancellation is rethrown unless it wraps a Firestore failure
    if (firestoreError == null && error is CancellationException) {
        throw error
    }

    // A Throwable that is not an Exception and has no Firestore cause is not logged.
    val exceptionToLog = firestoreError ?: (error as? Exception)
    if (exceptionToLog != null) {
        handleFirestoreError(exceptionToLog, OperationType.LIST, path)
    }
    emit(emptyList())
}
