/*
 * Streams a carrier's notifications from Firestore, emitting one empty list for a blank id,
 * otherwise each snapshot mapped and sorted by NotificationsMappedFlow.
 */
package com.example.data

import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll

internal suspend fun kotlinx.coroutines.flow.FlowCollector<List<UserNotification>>.observeNotificationsBlock(carrierId: String, repository: LoadMarketRepository) {
    // Blank ids never reach Firestore.
    if (carrierId.isBlank()) {
        emit(emptyList())
        return
    }
    
    // Used only for the error handler; the query builds the same path by segments.
    val path = "users/$carrierId/notifications"
    val query = repository.db.collection("users")
        .document(carrierId)
        .collection("notifications")
        
    val baseFlow = query.snapshots()
    
    emitAll(
        NotificationsMappedFlow(baseFlow).catch { e ->
            handleFirestoreError(e, OperationType.GET, path, carrierId)
        }
    )
}
