package com.example.ui

import com.example.data.UserProfile
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits a null profile for any failure, except a cancellation with no
 * Firestore error in its cause chain, which is rethrown so the calling
 * scope can cancel.
 */
internal class UserProfileCatchHandler {
    suspend operator fun invoke(
        collector: FlowCollector<UserProfile?>,
        e: Throwable
    ) {
        // Walks e, then each cause in turn; the first Firestore exception found is kept.
        val firestoreCause = generateSequence(e) { it.cause }
            .firstOrNull(FirestoreErrorFilter) as? FirebaseFirestoreException
        // Only a cancellation with no Firestore cause is rethrown; one wrapping a Firestore error
        // still emits null.
        if (firestoreCause == null && e is CancellationException) throw e
        collector.emit(null)
    }
}
