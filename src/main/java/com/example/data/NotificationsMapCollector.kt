/*
 * Adapts a collector of notification lists so it accepts raw query snapshots, converting each one
 * to UserNotification objects sorted by CreatedAtDescendingComparator before forwarding the list.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class NotificationsMapCollector<T>(private val collector: FlowCollector<List<UserNotification>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a QuerySnapshot throws ClassCastException here.
        val notifications = (value as QuerySnapshot).let { snapshot ->
            snapshot.toObjects(
                UserNotification::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
            ).sortedWith(CreatedAtDescendingComparator())
        }
        collector.emit(notifications)
    }
}
