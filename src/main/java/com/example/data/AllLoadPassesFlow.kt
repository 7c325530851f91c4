/*
 * Wraps an untyped snapshot flow so that each collection yields newest-first lists of load passes.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AllLoadPassesFlow(private val upstream: Flow<Any?>) : Flow<List<LoadPass>> {
    override suspend fun collect(collector: FlowCollector<List<LoadPass>>) {
        upstream.collect(AllLoadPassesCollector<Any?>(collector))
    }
}
