/*
 * Logs and rethrows errors from a notifications list flow. It walks the cause chain for a
 * FirebaseFirestoreException and logs that, or else the error itself if it is an Exception,
 * through handleFirestoreError, then rethrows the original error.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationsErrorHandler(
    private val path: String,
    private val carrierId: String,
) {
    suspend fun invoke(collector: FlowCollector<List<UserNotification>>, error: Throwable) {
        val firestoreError = generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // A cancellation with no Firestore cause anywhere in its chain is rethrown without being
        // logged.
        if (firestoreError == null && error is CancellationException) {
            throw error
        }

        // Log the Firestore cause if there is one, otherwise the error itself
        val exceptionToLog = firestoreError ?: error as? Exception
        if (exceptionToLog != null) {
            handleFirestoreError(exceptionToLog, OperationType.LIST, path, carrierId)
        }
        throw error
    }
}
