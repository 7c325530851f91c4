/*
 * Walks the cause chain for a Firestore exception, reports it or the exception itself via
 * handleFirestoreError, and always rethrows e.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException

/**
 * Handles errors from the snapshot flow.
 */
internal suspend fun kotlinx.coroutines.flow.FlowCollector<UserProfile?>.handleObserveUserProfileError(e: Throwable, path: String, carrierId: String): Nothing {
    val firestoreError = generateSequence(e) { it.cause }.filter(FirestoreExceptionFilter).firstOrNull() as? FirebaseFirestoreException
    
    // Plain cancellation is rethrown unreported so coroutine cancellation propagates normally.
    if (firestoreError == null && e is CancellationException) throw e
    
    // A non-Exception Throwable is never reported.
    val exToLog = firestoreError ?: (e as? Exception)
    
    if (exToLog != null) {
        handleFirestoreError(exToLog, OperationType.GET, path, carrierId)
    }
    
    throw e
}
