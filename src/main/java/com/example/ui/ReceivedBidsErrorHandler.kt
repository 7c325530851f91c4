package com.example.ui

import com.example.data.LoadBid
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.cancellation.CancellationException
import kotlin.sequences.filterIsInstance
import kotlin.sequences.firstOrNull
import kotlin.sequences.generateSequence

/** Emits an empty list on error; rethrows a [CancellationException] that has no Firestore error in its cause chain. */
internal suspend fun FlowCollector<List<LoadBid>>.emitEmptyOnReceivedBidsError(error: Throwable) {
    // A cancellation wrapping a Firestore error anywhere in its cause chain is handled like that
    // error, not rethrown.
    if (generateSequence(error) { it.cause }.filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull() == null && error is CancellationException
    ) {
        // Plain cancellation is rethrown so the scope stops.
        throw error
    }
    // All other errors emit one empty list.
    emit(emptyList())
}
