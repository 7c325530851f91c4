/*
 * Converts each upstream query snapshot into an id-keyed map of load contacts for the downstream
 * collector.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ActiveLoadContactsCollector<T>(private val downstream: FlowCollector<Map<String, LoadContact>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val snapshot = value as QuerySnapshot
        // Pending server timestamps read as local estimates, not null.
        val contactsList = snapshot.toObjects(LoadContact::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        // A repeated id keeps the last contact.
        val mapped = contactsList.associateBy { it.id }
        downstream.emit(mapped)
    }
}
