/*
 * Handles a failed load-listing flow by emitting a UiState.Error to the collector, much as a catch
 * block would.
 */
package com.example.ui

import com.example.data.LoadListing
import com.example.data.UiState
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class LoadsErrorHandler : suspend (FlowCollector<UiState<List<LoadListing>>>, Throwable) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<UiState<List<LoadListing>>>,
        error: Throwable,
    ) {
        // Searches the cause chain starting at error itself, so a wrapped Firestore exception is
        // still found.
        val firestoreError = generateSequence(
            error,
            Throwable::cause,
        ).filterIsInstance<FirebaseFirestoreException>().firstOrNull()
        // Cancellation is rethrown only when no Firestore exception is among its causes.
        if (firestoreError == null && error is CancellationException) {
            throw error
        }
        val rootError = firestoreError ?: error
        // Used when the chosen exception carries no message.
        val message = rootError.message ?: "Failed to load marketplace"
        collector.emit(UiState.Error(message))
    }
}
