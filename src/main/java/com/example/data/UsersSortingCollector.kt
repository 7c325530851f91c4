/*
 * Turns each incoming QuerySnapshot into sorted UserProfile objects and forwards each list
 * downstream.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

class UsersSortingCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<UserProfile>>
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a QuerySnapshot throws ClassCastException.
        val snapshot = value as QuerySnapshot
        // ESTIMATE fills pending server timestamps with local estimates, and the order is
        // profileSaved, then subscription expiry, then createdAt, all descending.
        collector.emit(
            snapshot.toObjects(
                UserProfile::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
            )
                .sortedWith(
                    compareByDescending<UserProfile> { it.profileSaved }
                        .thenByDescending { it.subscriptionExpiryMillis }
                        .thenByDescending { it.createdAt?.toDate()?.time ?: 0L }
                )
        )
    }
}
