/*
 * Checks computeDashboardMetrics and PreferredFiltersStore.matchesPreferences on plain lists,
 * against a fixed clock instead of system time. The load helper builds KA to MH listings; ACTIVE
 * ones expire an hour after now and the rest carry zero expiry, so both status and time shape the
 * counts.
 */
package com.example.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DashboardAndFiltersTest {
    private val now = 1_000_000_000L
    private val hour = 3_600_000L

    private fun load(id: String, from: String, to: String, status: String = "ACTIVE", fare: Long = 10_000, created: Long = now - hour) =
        LoadListing(
            id = id, loadingCity = from, loadingState = "KA", unloadingCity = to, unloadingState = "MH",
            vehicleType = "Open Vehicle", feet = "20 ft", tripFare = fare, tripKm = 800, status = status,
            createdAtMillis = created, expiresAtMillis = if (status == "ACTIVE") now + hour else 0L
        )

    @Test
    fun dashboardMetricsCountLoadsBidsAndCorridors() {
        val loads = listOf(
            load("a", "Bengaluru", "Pune"),
            load("b", " bengaluru", "Pune", status = "BOOKED", fare = 20_000),
            load("c", "Mysuru", "Mumbai", created = now - 48 * hour).copy(expiresAtMillis = now - 1)
        )
        val bids = listOf(
            LoadBid(id = "x", loadId = "a", bidAmount = 9_000),
            LoadBid(id = "y", loadId = "b", bidAmount = 18_000, status = "BOOKED"),
            LoadBid(id = "z", loadId = "c", bidAmount = 0)
        )
        val all = computeDashboardMetrics(loads, bids, now)
        assertEquals(3, all.totalLoadsCount)
        assertEquals(1, all.totalActiveLoads)
        assertEquals(1, all.bookedLoadsCount)
        assertEquals(1, all.closedOrExpiredCount)
        // One active load out of three gives 33 percent after integer division.
        assertEquals(33, all.activeSharePercent)
        assertEquals(2, all.totalBidsCount)
        assertEquals(9_000, all.minBidPrice)
        assertEquals(18_000, all.maxBidPrice)
        assertEquals(1, all.acceptedOrBookedBidsCount)
        // (10,000 + 20,000 + 10,000) / 3 = 13,333 after integer division.
        assertEquals(13_333, all.averagePostedFare)
        assertEquals(1, all.bidVsFareDeltaPercent)
        val top = all.topCorridors.first()
        assertEquals("Bengaluru", top.fromCity)
        assertEquals(2, top.totalLoads)
        assertEquals(2, top.bidCount)
        assertEquals(1f, top.volumeFraction)
        // Volume is relative to the busiest corridor, so one load against two gives 0.5.
        assertEquals(0.5f, all.topCorridors[1].volumeFraction)
        assertEquals("Open Vehicle", all.vehicleMix.first().bodyType)
        assertEquals(100, all.vehicleMix.first().sharePercent)
        assertEquals(listOf("20 ft" to 3), all.topTruckFeet)

        val lastDay = computeDashboardMetrics(loads, bids, now, DashboardTimeRange.LAST_24_HOURS)
        assertEquals(2, lastDay.totalLoadsCount)
        val otherState = computeDashboardMetrics(loads, bids, now, selectedStates = setOf("TN"))
        // No load is in TN, so no bids remain and the fare delta comes out null.
        assertEquals(0, otherState.totalBidsCount)
        assertNull(otherState.bidVsFareDeltaPercent)
    }

    @Test
    fun preferencesMatchEverySetDimension() {
        val pune = load("a", "Bengaluru", "Pune")
        // With no preference set, nothing matches.
        assertFalse(PreferredFiltersStore.matchesPreferences(pune, emptySet(), emptySet(), emptySet(), "ALL"))
        assertTrue(PreferredFiltersStore.matchesPreferences(pune, setOf("pune"), emptySet(), emptySet(), "ALL"))
        // Feet match despite differing spacing and case, 20FT against 20 ft.
        assertTrue(PreferredFiltersStore.matchesPreferences(pune, emptySet(), setOf("MH"), setOf("20FT"), "Open Vehicle"))
        assertFalse(PreferredFiltersStore.matchesPreferences(pune, emptySet(), emptySet(), setOf("32 ft"), "ALL"))
        // Every set dimension must match; here the body type fails although the city matches.
        assertFalse(PreferredFiltersStore.matchesPreferences(pune, setOf("Pune"), emptySet(), emptySet(), "Container"))
    }
}
