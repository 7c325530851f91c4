/*
 * Logs a failed contacts listing and emits an empty map, so collectors see no contacts instead of
 * an exception.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

internal suspend fun FlowCollector<Map<String, LoadContact>>.emitContactsError(
    error: Throwable,
    path: String,
    carrierId: String
) {
    // Look for a Firestore error anywhere in the cause chain
    val firestoreError = generateSequence(error) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()

    // Plain cancellation is rethrown so coroutine cancellation still propagates; a cancellation
    // wrapping a Firestore error is handled instead.
    if (firestoreError == null && error is CancellationException) {
        throw error
    }

    // A Firestore cause is logged in place of its wrapper, and non-Exception throwables go
    // unlogged but still yield the empty map.
    val exceptionToLog = when {
        firestoreError != null -> firestoreError
        error is Exception -> error
        else -> null
    }

    if (exceptionToLog != null) {
        handleFirestoreError(exceptionToLog, OperationType.LIST, path, carrierId)
    }
    emit(emptyMap())
}
