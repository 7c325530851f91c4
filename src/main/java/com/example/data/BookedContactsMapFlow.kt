package com.example.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each booked-load contacts query snapshot from [source] to a map of [LoadContact]s keyed
 * by id through [BookedContactsMapCollector].
 */
class BookedContactsMapFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<Map<String, LoadContact>> {
    override suspend fun collect(collector: FlowCollector<Map<String, LoadContact>>) {
        // Each collection subscribes to source anew; decoding happens per snapshot in
        // BookedContactsMapCollector.
        source.collect(BookedContactsMapCollector(collector))
    }
}
