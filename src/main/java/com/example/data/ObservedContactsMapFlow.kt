/*
 * Wraps a snapshot flow so collecting it yields contact maps, with each collect starting a fresh
 * upstream collection through ObservedContactsMapCollector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.google.firebase.firestore.QuerySnapshot

class ObservedContactsMapFlow(
    private val flow: Flow<QuerySnapshot>
) : Flow<Map<String, LoadContact>> {
    override suspend fun collect(collector: FlowCollector<Map<String, LoadContact>>) {
        flow.collect(ObservedContactsMapCollector(collector))
    }
}
