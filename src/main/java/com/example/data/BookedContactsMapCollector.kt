package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes each snapshot into [LoadContact]s (estimating pending server timestamps) and emits
 * them downstream keyed by [LoadContact.id].
 */
class BookedContactsMapCollector(
    private val downstream: FlowCollector<Map<String, LoadContact>>,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives pending server timestamps a local estimate instead of null.
        val contacts = value.toObjects(LoadContact::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        // With duplicate ids, the last contact wins.
        downstream.emit(contacts.associateBy { it.id })
    }
}
