/*
 * Logs a marketplace bids failure the same way as the passes handler, but then rethrows it, so
 * callers still see the failure.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException

fun handleMarketplaceBidsError(error: Throwable, path: String) {
    val firestoreError = generateSequence(error) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()

    if (firestoreError == null && error is CancellationException) {
        throw error
    }

    val exceptionToLog = firestoreError ?: (error as? Exception)
    if (exceptionToLog != null) {
        handleFirestoreError(exceptionToLog, OperationType.LIST, path)
    }
    // The original error is rethrown, not the Firestore cause found in its chain.
    throw error
}
