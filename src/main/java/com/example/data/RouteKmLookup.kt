/*
 * Geocodes a listing's loading and unloading places, asks the routing service for driving
 * kilometres, caches a positive result under the route key and re-emits the mapped snapshot.
 */
package com.example.data

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.ProducerScope

private class RouteKmLookup(
    private val repository: SharedTransportRepository,
    private val listing: LoadListing,
    private val routeKey: String,
    private val nodeMap: ConcurrentHashMap<String, MutableMap<String, Any?>>,
    private val scope: ProducerScope<List<LoadListing>>,
    private val firstSeenMillisMap: ConcurrentHashMap<String, Long>
) {
    suspend fun run() {
        try {
            // With no service it returns early, yet the finally block still clears the in-flight
            // entry for the route key.
            val service = repository.mapplsService ?: return
            val fromRes = service.geocodeCityState(listing.loadingCity, listing.loadingDistrict, listing.loadingState)
            val toRes = service.geocodeCityState(listing.unloadingCity, listing.unloadingDistrict, listing.unloadingState)
            val km = service.computeDrivingKm(
                fromRes.first,
                fromRes.second,
                toRes.first,
                toRes.second
            )
            // Zero or negative distances cache and emit nothing.
            if (km > 0) {
                repository.routeKmCache[routeKey] = km
                SharedLoadsEmitter.emitMapped(nodeMap, scope, firstSeenMillisMap, repository)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation isn't swallowed by the generic catch below.
            throw e
        } catch (_: Exception) {
            // Lookup failures are ignored
        } finally {
            // Runs on every exit path, so the key no longer marks a lookup in flight.
            repository.inFlightKmLookups.remove(routeKey)
        }
    }
}
