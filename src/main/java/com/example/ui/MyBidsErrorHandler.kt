package com.example.ui

import com.example.data.LoadBid
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.cancellation.CancellationException
import kotlin.sequences.filterIsInstance
import kotlin.sequences.firstOrNull
import kotlin.sequences.generateSequence

/** Emits an empty list on error; rethrows a [CancellationException] that has no Firestore error in its cause chain. */
internal suspend fun FlowCollector<List<LoadBid>>.emitEmptyOnFirestoreError(error: Throwable) {
    // A cancellation whose cause chain holds a Firestore error counts as a Firestore failure, so
    // it ends in an empty list.
    if (generateSequence(error) { it.cause }.filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull() == null && error is CancellationException
    ) {
        // Rethrowing keeps real coroutine cancellation working.
        throw error
    }
    // Any other error becomes one empty list.
    emit(emptyList())
}
