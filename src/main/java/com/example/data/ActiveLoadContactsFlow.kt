/*
 * Wraps an untyped snapshot flow so that each collection maps its snapshots into id-keyed load
 * contact maps.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveLoadContactsFlow(private val upstream: Flow<Any?>) : Flow<Map<String, LoadContact>> {
    override suspend fun collect(collector: FlowCollector<Map<String, LoadContact>>) {
        upstream.collect(ActiveLoadContactsCollector<Any?>(collector))
    }
}
