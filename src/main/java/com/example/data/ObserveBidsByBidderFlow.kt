/*
 * Streams live Firestore bids whose bidderUid equals carrierId, newest first, into the given
 * collector, and logs failures before rethrowing them.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

/**
 * Emits the bids placed by [carrierId], newest first; an empty list for a blank carrier id.
 */
internal class ObserveBidsByBidderFlow(private val carrierId: String, private val repository: LoadMarketRepository) {

    suspend fun invoke(flow: FlowCollector<List<LoadBid>>) {
        // A blank id emits one empty list and completes without querying Firestore.
        if (carrierId.isBlank()) {
            flow.emit(emptyList())
            return
        }
        val path = "bids"
        val query =
            repository.db.collection(path).whereEqualTo("bidderUid", carrierId)
        // emitAll keeps forwarding every snapshot until the collector is cancelled or the query
        // fails; pending server timestamps are read as local estimates.
        flow.emitAll(
            query
                .snapshots()
                .map { snap ->
                    snap.toObjects(LoadBid::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                        .sortedByDescending { it.createdAtMillis }
                }
                .catch { error ->
                    // Log the first Firestore error in the cause chain, then rethrow.
                    val fs = generateSequence(error) { it.cause }
                        .filterIsInstance<FirebaseFirestoreException>()
                        .firstOrNull()
                    // Plain cancellation is rethrown unlogged, so stopping collection is not
                    // reported as a Firestore failure.
                    if (fs == null && error is CancellationException) {
                        throw error
                    }
                    // For example, an Exception wrapping a FirebaseFirestoreException logs the
                    // inner one, while an Error with no Firestore cause logs nothing.
                    val throwable = when {
                        fs != null -> fs
                        error is Exception -> error
                        else -> null
                    }
                    throwable?.let {
                        handleFirestoreError(it, OperationType.LIST, path, carrierId)
                    }
                    // The original error, not the extracted cause, ends the flow.
                    throw error
                },
        )
    }
}
