package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.util.concurrent.CancellationException

/**
 * Real-time stream of every bid placed on loads posted by [carrierId] (matched on the bid's
 * `posterUid` field). A blank [carrierId] yields a single empty list.
 */
suspend fun LoadMarketRepository.observeBidsForPoster(carrierId: String): Flow<List<LoadBid>> =
    flow {
        // A blank id skips the query entirely: one empty list is emitted and the flow completes.
        if (carrierId.isBlank()) {
            emit(emptyList())
            return@flow
        }
        val bidsPath = "bids"
        emitAll(
            BidsMapFlow(
                db.collection(bidsPath).whereEqualTo("posterUid", carrierId).snapshots()
            ).catch { err ->
                // Report the first Firestore failure in the cause chain and fall back to an empty
                // list; a plain cancellation is rethrown.
                val firestoreError = generateSequence(err) { it.cause }.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
                // A cancellation without a Firestore cause must propagate so collection stops
                // rather than ending with an empty list.
                if (firestoreError == null && err is CancellationException) throw err
                (firestoreError ?: err as? Exception)?.handleFirestoreError(OperationType.LIST, bidsPath, carrierId)
                // catch ends the upstream, so this empty list is the final emission and no later
                // snapshots arrive.
                emit(emptyList())
            }
        )
    }.flowOn(Dispatchers.Default)
