/*
 * Converts each incoming DocumentSnapshot into a UserProfile, emitting null for missing documents;
 * non-snapshot values throw ClassCastException.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot

internal class UserProfileMappingCollector<T>(private val downstream: kotlinx.coroutines.flow.FlowCollector<UserProfile?>) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        val snapshot = value as DocumentSnapshot
        val userProfile = if (snapshot.exists()) {
            // ESTIMATE fills pending server timestamps with a local estimate instead of null.
            snapshot.toObject(UserProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        } else {
            null
        }
        downstream.emit(userProfile)
    }
}
