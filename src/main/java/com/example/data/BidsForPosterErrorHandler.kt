package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs the first Firestore error found in the cause chain, then rethrows the original error.
 * Cancellation without a Firestore cause is rethrown without logging.
 */
internal class BidsForPosterErrorHandler(
    private val path: String,
    private val carrierId: String,
) {
    /**
     * Returns Nothing because every path throws.
     */
    suspend fun invoke(collector: FlowCollector<List<LoadBid>>, error: Throwable): Nothing {
        val fs = generateSequence(error) { it.cause }.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
        // A cancellation caused by Firestore is still logged below.
        if (fs == null && error is CancellationException) {
            throw error
        }
        // A non-Exception Throwable skips logging but is still rethrown.
        val throwable = when {
            fs != null -> fs
            error is Exception -> error
            else -> null
        }
        throwable?.let {
            handleFirestoreError(it, OperationType.LIST, path, carrierId)
        }
        throw error
    }
}
