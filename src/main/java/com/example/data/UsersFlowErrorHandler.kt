/*
 * Handles a failure of the users list flow by logging the first Firestore exception in the cause
 * chain, or else the error itself, and then emitting an empty list instead of rethrowing.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException

class UsersFlowErrorHandler(private val path: String) {
    suspend fun handle(collector: kotlinx.coroutines.flow.FlowCollector<List<UserProfile>>, error: Throwable) {
        val firebaseEx = generateSequence(error) { it.cause }
            .filter(UsersFirestoreErrorFilter)
            .firstOrNull() as FirebaseFirestoreException?

        if (firebaseEx == null && error is CancellationException) {
            // Pure cancellation is rethrown, so the collector stops.
            throw error
        }

        val exceptionToLog = firebaseEx ?: error as? Exception
        exceptionToLog?.let {
            handleFirestoreError(it, OperationType.LIST, path)
        }
        collector.emit(emptyList()) // Fall back to an empty list
    }
}
