/*
 * Reports and rethrows a failure from the bids list flow, logging the first Firestore exception
 * found anywhere in the cause chain.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException

class BidsFlowErrorHandler(private val path: String, private val carrierId: String) {
    fun handle(error: Throwable) {
        val firebaseEx = generateSequence(error) { it.cause }
            .filter(BidsFirestoreErrorFilter)
            .firstOrNull() as FirebaseFirestoreException?

        if (firebaseEx == null && error is CancellationException) {
            // Cancellation with no Firestore cause is rethrown without logging, so coroutine
            // cancellation propagates unchanged.
            throw error
        }

        val exceptionToLog = firebaseEx ?: error as? Exception
        exceptionToLog?.let {
            handleFirestoreError(it, OperationType.LIST, path, carrierId)
        }
        throw error
    }
}
