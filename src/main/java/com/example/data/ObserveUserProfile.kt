package com.example.data

import android.util.Log
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Real-time observer for a user's Firestore profile document. A blank [carrierId] emits a single
 * null [UserProfile].
 */
fun LoadMarketRepository.observeUserProfile(carrierId: String): Flow<UserProfile?> {
    return flow {
        // A blank id emits null and completes without ever attaching a listener.
        if (carrierId.isBlank()) {
            emit(null)
            return@flow
        }
        val path = "users/$carrierId"
        val ref = db.collection("users").document(carrierId)
        // The listener stays registered until the collector cancels.
        val snapshotsFlow = ref.snapshots()
        // toObject gives null for a missing document, so collectors cannot tell absence from a
        // listener failure.
        emitAll(
            snapshotsFlow.map { snapshot ->
                snapshot.toObject(UserProfile::class.java)
            }.catch { e ->
                // Listener failures end the stream with a null profile instead of crashing the collector
                Log.w("LoadMarketRepository", "Failed to observe $path (carrierId=$carrierId)", e)
                emit(null)
            }
        )
    }
}
