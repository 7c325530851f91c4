/*
 * Builds the dashboard from the loads and bids states: a header with sync age and refresh, then,
 * once loads have arrived, time-range chips, six KPI tiles and three chart cards.
 * computeDashboardMetrics reruns only when the loads, bids, clock, chosen range or selected states
 * change. The time range lives in this composable's remembered state, while the state selection
 * comes from outside. Taps never filter here; they hand back a route, body type, feet value or
 * region set, or switch tab.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppStrings
import com.example.data.DashboardTimeRange
import com.example.data.FreightCorridorMetric
import com.example.data.LoadBid
import com.example.data.LoadListing
import com.example.data.SharedFilterState
import com.example.data.UiState
import com.example.data.computeDashboardMetrics
import com.example.ui.components.CorridorRatesChartCard
import com.example.ui.components.RegionalDemandChartCard
import com.example.ui.components.VehicleMixDashboardCard
import com.example.ui.components.formatInr
import com.example.ui.theme.*

/**
 * Market overview: KPI tiles from computeDashboardMetrics over the loads and bids, narrowed by the
 * states chosen in Find Loads and by a time range, then the corridor, fleet mix and regional cards.
 * Every "view loads" action hands a filter back to the caller, which opens Find Loads (tab 0).
 */
@Composable
fun DashboardScreen(
    allLoadsState: UiState<List<LoadListing>>,
    allBidsState: UiState<List<LoadBid>>,
    sharedFilterState: SharedFilterState,
    nowMillis: Long,
    lastDashboardSyncMillis: Long,
    strings: AppStrings,
    onSelectTab: (Int) -> Unit,
    onRefresh: () -> Unit,
    onViewAllLoads: () -> Unit,
    onViewRouteLoads: (FreightCorridorMetric) -> Unit,
    onViewTruckTypeLoads: (String) -> Unit,
    onViewFeetLoads: (String) -> Unit,
    onBrowseRegionLoads: (Set<String>) -> Unit
) {
    // The range defaults to all time. Plain remember does not survive a configuration change, so
    // the choice resets then or when the screen leaves composition.
    var timeRange by remember { mutableStateOf(DashboardTimeRange.ALL_TIME) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(freightOffWhite)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("dashboard_screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(strings.dashboardTitle, color = lightTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(strings.dashboardDescription, color = lightTextSecondary, fontSize = 12.sp)
                // The sync time is stamped on every loads emission; nowMillis ticks, so the age moves.
                val minutesAgo = (nowMillis - lastDashboardSyncMillis).coerceAtLeast(0L) / 60_000L
                // Integer division floors the age, so 119 seconds reads "1 min ago". The
                // coerceAtLeast above stops a stamp later than nowMillis from showing a negative
                // age.
                Text(
                    text = when {
                        // A stamp of zero or less means no loads have arrived yet. It is checked
                        // first so an unset stamp does not show a huge age.
                        lastDashboardSyncMillis <= 0L -> "Waiting for first sync"
                        minutesAgo == 0L -> "Synced just now"
                        else -> "Synced $minutesAgo min ago"
                    },
                    color = freightGreenText,
                    fontSize = 11.sp,
                    modifier = Modifier.testTag("dashboard_last_sync")
                )
            }
            IconButton(onClick = onRefresh, modifier = Modifier.testTag("dashboard_refresh_button")) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = freightBlue)
            }
        }

        // Only the loads state gates the body. Loading or an error replaces everything below the
        // header, the range chips included.
        when (allLoadsState) {
            UiState.Loading -> CircularProgressIndicator(color = freightBlue, modifier = Modifier.testTag("dashboard_loading"))
            is UiState.Error -> Text(
                text = allLoadsState.message,
                color = freightRedText,
                fontSize = 13.sp,
                modifier = Modifier.testTag("dashboard_error")
            )
            is UiState.Success -> {
                val loads = allLoadsState.data
                // Bids still loading or failed count as none, so the load figures show meanwhile.
                val bids = (allBidsState as? UiState.Success)?.data.orEmpty()
                // nowMillis is one of the keys, so the metrics are recomputed on every clock tick,
                // not only when data or filters change.
                val metrics = remember(loads, bids, nowMillis, timeRange, sharedFilterState.selectedStates) {
                    computeDashboardMetrics(loads, bids, nowMillis, timeRange, sharedFilterState.selectedStates)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per DashboardTimeRange entry, in declaration order. Picking one
                    // changes a key of the metrics above, so the figures recompute.
                    DashboardTimeRange.entries.forEach { range ->
                        FilterChip(
                            selected = timeRange == range,
                            onClick = { timeRange = range },
                            label = { Text(range.label, fontSize = 12.sp) },
                            modifier = Modifier.testTag("dashboard_range_${range.name}")
                        )
                    }
                }
                // A null delta means there are no bids to compare. Otherwise positive values get
                // an explicit plus: 12 reads "Bids +12% vs fare" and -5 reads "Bids -5% vs fare".
                val delta = metrics.bidVsFareDeltaPercent
                // Each tile is a Triple of key, title-and-value pair, and note. The key builds the
                // test tag and decides where a tap goes.
                val tiles = listOf(
                    Triple("total_loads", "Total Loads" to "${metrics.totalLoadsCount}", "${metrics.closedOrExpiredCount} closed / expired"),
                    Triple("live_loads", "Live Loads" to "${metrics.totalActiveLoads}",
                        "${metrics.activeSharePercent}% • ${metrics.activeOriginCitiesCount} cities • ${metrics.activeStatesCount} states"),
                    Triple("booked_loads", "Booked" to "${metrics.bookedLoadsCount}", "${metrics.bookingConversionPercent}% conversion"),
                    Triple("bids", "Bids" to "${metrics.totalBidsCount}",
                        "${metrics.pendingBidsCount} pending • ${metrics.acceptedOrBookedBidsCount} accepted"),
                    Triple("avg_bid", "Avg Bid" to formatInr(metrics.averageBiddingPrice),
                        "${formatInr(metrics.minBidPrice)} – ${formatInr(metrics.maxBidPrice)} • accepted ${formatInr(metrics.averageAcceptedBidPrice)}"),
                    Triple("avg_fare", "Avg Posted Fare" to formatInr(metrics.averagePostedFare),
                        if (delta == null) "No bids to compare" else "Bids ${if (delta > 0) "+" else ""}$delta% vs fare")
                )
                // chunked(2) lays the six tiles out in three rows of two, and weight 1 makes each
                // tile in a row the same width.
                tiles.chunked(2).forEach { pair ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        pair.forEach { (key, title, note) ->
                            Surface(
                                modifier = Modifier
                                    .weight(1f)
                                    // Bid tiles open My Loads, where bids are handled.
                                    .clickable { if (key == "bids") onSelectTab(1) else onViewAllLoads() }
                                    .testTag("dashboard_kpi_$key"),
                                shape = RoundedCornerShape(14.dp),
                                color = freightWhitePrimary,
                                border = BorderStroke(1.dp, lightBorder)
                            ) {
                                Column(modifier = Modifier.padding(12.dp)) {
                                    Text(title.first, color = lightTextSecondary, fontSize = 11.sp)
                                    Text(title.second, color = freightBlue, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                    Text(note, color = lightTextSecondary, fontSize = 10.sp, maxLines = 2)
                                }
                            }
                        }
                    }
                }
                // The corridor and fleet cards get metrics already narrowed by range and states,
                // and hand the tapped corridor, body type or feet value back to the caller.
                CorridorRatesChartCard(corridors = metrics.topCorridors, onCorridorClick = onViewRouteLoads)
                VehicleMixDashboardCard(
                    metrics.vehicleMix,
                    metrics.topTruckFeet,
                    onBodyTypeClick = onViewTruckTypeLoads,
                    onFeetClick = onViewFeetLoads
                )
                // This card gets the raw loads and the clock rather than the metrics, so the time
                // range and selected states do not narrow it here.
                RegionalDemandChartCard(loads, nowMillis, onBrowseRegionLoads)
                Button(
                    onClick = onViewAllLoads,
                    modifier = Modifier.fillMaxWidth().testTag("dashboard_view_all_loads_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = freightBlue),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("View All Loads", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
