/*
 * Handles a failed listing flow by searching the throwable's cause chain for a
 * FirebaseFirestoreException, passing it to handleFirestoreError as a LIST operation on the stored
 * path, then rethrowing the original throwable.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class MarketplaceLoadsCatchHandler(private val path: String) {

    // Reports the first Firestore error in the cause chain, then rethrows the original error.
    suspend operator fun invoke(collector: FlowCollector<List<LoadListing>>, t: Throwable) {
        var fe: FirebaseFirestoreException? = null
        var current: Throwable? = t
        while (current != null) {
            if (current is FirebaseFirestoreException) {
                fe = current
                break
            }
            current = current.cause
        }

        // Cancellation without a Firestore cause skips reporting entirely.
        if (fe == null && t is CancellationException) throw t

        // Without a Firestore cause, an Exception is reported itself; a non-Exception Throwable is
        // not reported.
        val root = fe ?: (t as? Exception)
        if (root != null) handleFirestoreError(root, OperationType.LIST, path)
        throw t
    }
}
