/*
 * Reports a failed bids flow as an error state, using the first FirebaseFirestoreException in the
 * cause chain and its message when there is one.
 */
package com.example.ui

import com.example.data.LoadBid
import com.example.data.UiState
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

class BidsStateErrorHandler {
    suspend fun handle(collector: FlowCollector<UiState<List<LoadBid>>>, error: Throwable) {
        val firestoreError = generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // A plain cancellation is rethrown so the collecting coroutine stops, while a cancellation
        // that wraps a Firestore error is reported instead.
        if (firestoreError == null && error is CancellationException) {
            throw error
        }

        val reportedError = firestoreError ?: error
        collector.emit(UiState.Error(reportedError.message ?: "Failed to load bidding metrics"))
    }
}
