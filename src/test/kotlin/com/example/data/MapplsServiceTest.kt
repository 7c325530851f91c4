/*
 * Checks that the place and distance lookups of MapplsService end in results drawn from its own
 * hub table, from state centre coordinates or from a straight-line road estimate. Each expected
 * value is computed directly from MapplsService.INDIAN_HUB_SUGGESTIONS or IndianTransportConstants
 * rather than written as a literal, so the tests stay valid if those tables change.
 */
package com.example.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// With the placeholder keys and no network, every call must end in a built-in or estimated result.
@RunWith(RobolectricTestRunner::class)
class MapplsServiceTest {
    private val service = MapplsService(RuntimeEnvironment.getApplication())
    /**
     * Finds a hub by exact city name; first throws NoSuchElementException when the table lacks it,
     * which fails the test.
     */
    private fun hub(city: String) = MapplsService.INDIAN_HUB_SUGGESTIONS.first { it.city == city }

    @Test
    fun autosuggestGivesHubsFirst() = runBlocking {
        val suggestions = service.autosuggest("pune")
        assertEquals(hub("Pune"), suggestions.first())
        assertTrue(suggestions.all { it in MapplsService.INDIAN_HUB_SUGGESTIONS })
    }

    @Test
    fun resolveAndGeocodeFallBackToHubsAndStateCentres() = runBlocking {
        val pune = hub("Pune")
        // With lat and lng cleared, resolveSuggestion has to find the coordinates itself, and the
        // expected pair is the hub's own entry.
        val resolved = service.resolveSuggestion(pune.copy(lat = null, lng = null))
        assertEquals(pune.lat to pune.lng, resolved.lat to resolved.lng)

        val hosur = hub("Hosur")
        // The lowercase "hosur" with an empty second argument must still match the Hosur hub, so
        // the expected match ignores case.
        assertEquals(hosur.lat!! to hosur.lng!!, service.geocodeCityState("hosur", "", "TN"))
        // A town found in no table, with state RJ, must give whatever fallbackCoordinates returns
        // for that same pair.
        assertEquals(
            IndianTransportConstants.fallbackCoordinates("Qwertyganj", "RJ"),
            service.geocodeCityState("Qwertyganj", "", "RJ")
        )
    }

    @Test
    fun distancesFallBackToStraightLineEstimate() = runBlocking {
        val pune = hub("Pune")
        val mumbai = hub("Mumbai")
        // One estimate is computed and both the coordinate path and the place-name path must equal
        // it exactly.
        val estimate = IndianTransportConstants.haversineRoadKm(pune.lat!!, pune.lng!!, mumbai.lat!!, mumbai.lng!!)
        assertEquals(estimate, service.computeDrivingKm(pune.lat!!, pune.lng!!, mumbai.lat!!, mumbai.lng!!))
        assertEquals(estimate, service.getRouteDistanceKm("Pune, MH", "Mumbai, MH"))
    }
}
