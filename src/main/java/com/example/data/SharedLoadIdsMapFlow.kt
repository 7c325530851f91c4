/*
 * Wraps a snapshot flow so each collection emits the set of load ids read by
 * SharedLoadIdsMapCollector, with duplicates merged.
 */
package com.example.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SharedLoadIdsMapFlow(
    private val flow: Flow<QuerySnapshot>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        flow.collect(SharedLoadIdsMapCollector(collector))
    }
}
