/*
 * Applies each realtime database event to the shared node map, then emits a freshly mapped listing
 * snapshot to the producer scope.
 */
package com.example.data

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.ProducerScope

private class ActiveSharedLoadsEventHandler(
    private val repository: SharedTransportRepository,
    private val nodeMap: ConcurrentHashMap<String, MutableMap<String, Any?>>,
    private val scope: ProducerScope<List<LoadListing>>,
    private val firstSeenMillisMap: ConcurrentHashMap<String, Long>
) : suspend (String, String) -> Unit {
    override suspend operator fun invoke(eventType: String, path: String) {
        // Runs before emitting so the snapshot already reflects this event.
        repository.applyRtdbEvent(nodeMap, eventType, path)
        SharedLoadsEmitter.emitMapped(nodeMap, scope, firstSeenMillisMap, repository)
    }
}
