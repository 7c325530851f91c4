/*
 * Adapts a downstream contacts-map collector to receive query snapshots, turning each snapshot
 * into a map from contact id to LoadContact.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObservedContactsMapCollector(
    private val collector: FlowCollector<Map<String, LoadContact>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Pending server timestamps get estimated values, and contacts sharing an id keep only the
        // last one.
        collector.emit(
            value.toObjects(
                LoadContact::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
            ).associateBy { it.id }
        )
    }
}
