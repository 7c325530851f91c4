/*
 * Renders DashboardScreen with a fixed clock, fixed loads and bids, and a sync time five minutes
 * back, then reads the KPI values through their tags. Every callback appends to picked, so a test
 * can check which callbacks fired and in what order. The loads state is passed as a lambda so a
 * test can switch it from loading to success to error within a single composition.
 */
package com.example.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import com.example.data.*
import com.example.ui.components.IndiaFreightRegion
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    /**
     * A fixed clock keeps range filtering and the sync label the same on every run.
     */
    private val now = 1_700_000_000_000L
    private val hour = 3_600_000L
    private fun load(id: String, city: String, state: String, status: String = "ACTIVE", created: Long = now - hour) =
        LoadListing(
            id = id, loadingCity = city, loadingState = state, unloadingCity = "Pune", unloadingState = "MH",
            vehicleType = "Open Vehicle", feet = "20 ft", tripFare = 10_000, status = status,
            createdAtMillis = created, expiresAtMillis = now + hour
        )
    /**
     * a is live in Chennai, b is booked in Chennai, and c is live in Delhi but created 72 hours
     * before now.
     */
    private val loads = listOf(load("a", "Chennai", "TN"), load("b", "Chennai", "TN", "BOOKED"), load("c", "Delhi", "DL", created = now - 72 * hour))
    /**
     * Bids on a and c average (9,000 + 11,000) / 2 = ₹10,000.
     */
    private val bids = listOf(LoadBid(id = "x", loadId = "a", bidAmount = 9_000), LoadBid(id = "y", loadId = "c", bidAmount = 11_000))
    private val picked = mutableListOf<Any>()

    private fun ComposeUiTest.show(state: () -> UiState<List<LoadListing>>) = setContent {
        DashboardScreen(
            state(), UiState.Success(bids), SharedFilterState(), now, now - 5 * 60_000L, LocalizationManager.stringsFor("en"),
            onSelectTab = { picked += it }, onRefresh = { picked += "refresh" }, onViewAllLoads = { picked += "all" },
            onViewRouteLoads = { picked += it.fromCity }, onViewTruckTypeLoads = { picked += it },
            onViewFeetLoads = { picked += it }, onBrowseRegionLoads = { picked.add(it) }
        )
    }

    private fun ComposeUiTest.kpi(key: String, value: String) = onNodeWithTag("dashboard_kpi_$key").assert(hasText(value))

    @Test
    fun showsCountsForLoadsAndBidsAfterLoadingAndNarrowsByRange() = runComposeUiTest {
        var state by mutableStateOf<UiState<List<LoadListing>>>(UiState.Loading)
        show { state }
        onNodeWithTag("dashboard_loading").assertExists()
        onNodeWithText("Synced 5 min ago").assertExists()
        state = UiState.Success(loads)
        // Total 3; live 2, namely a and c; booked 1, namely b; two bids averaging ₹10,000.
        kpi("total_loads", "3"); kpi("live_loads", "2"); kpi("booked_loads", "1"); kpi("bids", "2"); kpi("avg_bid", "₹10,000")
        onNodeWithTag("dashboard_range_LAST_24_HOURS").performClick()
        // The last-24-hours range drops c, which is 72 hours old, along with its bid, leaving 2
        // loads and 1 bid.
        kpi("total_loads", "2"); kpi("bids", "1")
        // Clicking the bids KPI calls onSelectTab, which records the 1 seen in the final list.
        onNodeWithTag("dashboard_kpi_bids").performClick()
        state = UiState.Error("offline")
        onNodeWithTag("dashboard_error").assertTextEquals("offline")
        onNodeWithTag("dashboard_refresh_button").performClick()
        assertEquals(listOf(1, "refresh"), picked)
    }

    @Test
    fun aCorridorPickedOnTheChartRegionAndViewAllHandBackTheirFilters() = runComposeUiTest {
        show { UiState.Success(loads) }
        // The second bar group is Delhi → Pune.
        onNodeWithTag("corridor_rates_canvas").performScrollTo().performTouchInput { click(Offset(width - 20f, height / 2f)) }
        // Clicking the banner calls onViewRouteLoads, which records the route's fromCity, "Delhi".
        onNodeWithTag("selected_corridor_rate_banner").assert(hasText("Delhi → Pune")).performClick()
        onNodeWithTag("browse_region_loads_button").performScrollTo().performClick()
        onNodeWithTag("dashboard_view_all_loads_button").performScrollTo().performClick()
        // The region button hands back the south region's state codes, and view all records "all".
        assertEquals(listOf("Delhi", IndiaFreightRegion.SOUTH.stateCodes, "all"), picked)
    }
}
