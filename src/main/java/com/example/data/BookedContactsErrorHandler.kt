package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

/**
 * Error handler for the booked-load contacts stream: reports the first
 * [FirebaseFirestoreException] in the cause chain (or the error itself if it is an
 * [Exception]) as a failed list operation on [bookedContactsPath], then emits an empty map.
 * A cancellation with no Firestore cause is rethrown.
 */
internal suspend fun FlowCollector<Map<String, LoadContact>>.handleBookedContactsError(
    error: Throwable,
    bookedContactsPath: String,
    carrierId: String,
) {
    val firestoreException = generateSequence(error) { it.cause }.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
    // A cancellation wrapping a Firestore error is reported and swallowed; only one without such a
    // cause is rethrown.
    if (firestoreException == null && error is CancellationException) throw error
    (firestoreException ?: error as? Exception)?.handleFirestoreError(OperationType.LIST, bookedContactsPath, carrierId)
    // Emitted even for a non-Exception error, which is not reported.
    emit(emptyMap())
}
