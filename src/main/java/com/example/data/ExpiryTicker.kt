/*
 * Re-emits the current mapped listing snapshot every five seconds while the given scope stays
 * active, so consumers receive fresh snapshots even when no database events arrive.
 */
package com.example.data

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private class ExpiryTicker(
    private val nodeMap: ConcurrentHashMap<String, MutableMap<String, Any?>>,
    private val scope: ProducerScope<List<LoadListing>>,
    private val firstSeenMillisMap: ConcurrentHashMap<String, Long>,
    private val repository: SharedTransportRepository
) {
    suspend fun run(coroutineScope: CoroutineScope) {
        // Returns at once if the scope is already cancelled; afterwards activity is checked only
        // after each delay and emit.
        if (!coroutineScope.isActive) return

        while (true) {
            delay(5000L) // Poll every 5 seconds
            // Ticks on an empty map emit nothing.
            if (nodeMap.isNotEmpty()) {
                // Re-emit the current snapshot
                SharedLoadsEmitter.emitMapped(nodeMap, scope, firstSeenMillisMap, repository)
            }
            if (!coroutineScope.isActive) {
                break
            }
        }
    }
}
