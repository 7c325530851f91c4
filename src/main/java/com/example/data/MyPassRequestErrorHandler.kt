/*
 * Turns a failed my-pass-request flow into a null request after reporting the error as a GET on
 * path, tagged with carrierId.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<PassRequest?>.handleMyPassRequestError(
    error: Throwable,
    path: String,
    carrierId: String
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
        handleFirestoreError(it, OperationType.GET, path, carrierId)
    }
    // Null goes out both after a reported error and after an Error that was not reported, so
    // collectors see no request.
    emit(null)
}
