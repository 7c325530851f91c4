package com.example.ui

import com.example.data.UserNotification
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.cancellation.CancellationException
import kotlin.sequences.filterIsInstance
import kotlin.sequences.firstOrNull
import kotlin.sequences.generateSequence

/** Emits an empty list on error; rethrows a [CancellationException] that has no Firestore error in its cause chain. */
internal suspend fun FlowCollector<List<UserNotification>>.emitEmptyOnFirestoreError(error: Throwable) {
    // Walking the whole cause chain catches a Firestore error wrapped inside a cancellation, which
    // then yields an empty list.
    if (generateSequence(error) { it.cause }.filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull() == null && error is CancellationException
    ) {
        // Plain cancellation must propagate, or collection outlives its scope.
        throw error
    }
    // Every other error shows as no notifications.
    emit(emptyList())
}
