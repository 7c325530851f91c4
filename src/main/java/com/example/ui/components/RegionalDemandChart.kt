/*
 * Turns a list of freight load listings into per-region demand figures and shows them as a card
 * with a tappable grouped bar chart. buildRegionalDemandStats filters the loads by the chosen time
 * window and buckets them into regions through regionForStateCode. It returns one stat per region,
 * in IndiaFreightRegion.entries order. RegionalDemandChartCard holds the time window and the
 * selected region as Compose state, and it recomputes the stats when loads, nowMillis or the
 * window change. It then shows either an empty notice or the chart plus a summary of the selected
 * region. RegionalBarChartView draws the bars on a Canvas and maps each tap back to a region,
 * reporting it through onSelectRegion so the card owns the selection.
 */
package com.example.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.IndianTransportConstants
import com.example.data.LoadListing
import com.example.ui.theme.freightBlue
import com.example.ui.theme.freightBlueBadge
import com.example.ui.theme.freightBlueContainer
import com.example.ui.theme.freightBlueLight
import com.example.ui.theme.freightEmerald
import com.example.ui.theme.freightGreenAccent
import com.example.ui.theme.freightGreenText
import com.example.ui.theme.freightOffWhite
import com.example.ui.theme.freightWhitePrimary
import com.example.ui.theme.lightBorder
import com.example.ui.theme.lightTextPrimary
import com.example.ui.theme.lightTextSecondary
import java.util.Locale
import kotlin.math.ceil

/**
 * Passes the code through IndianTransportConstants.toStateCode, then returns the first region in
 * entries order whose stateCodes contain the result. A code that no region lists falls back to
 * CENTRAL, so every load gets a region.
 */
fun regionForStateCode(stateCode: String): IndiaFreightRegion {
    val norm = IndianTransportConstants.toStateCode(stateCode)
    return IndiaFreightRegion.entries.firstOrNull { norm in it.stateCodes }
        ?: IndiaFreightRegion.CENTRAL
}

/**
 * Gives one stat per IndiaFreightRegion entry, in entries order, even for regions with no loads,
 * so callers can match stats by position and animate them in a stable order. Only loads that pass
 * the window filter are counted.
 */
fun buildRegionalDemandStats(
    loads: List<LoadListing>,
    nowMillis: Long,
    window: DemandTimeWindow
): List<RegionalDemandStat> {
    // 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, so LAST_7_DAYS keeps loads created at or after
    // exactly one week before nowMillis.
    val sevenDaysAgo = nowMillis - 7L * 24 * 60 * 60 * 1000L
    val filtered = when (window) {
        DemandTimeWindow.ALL -> loads
        DemandTimeWindow.LAST_7_DAYS -> loads.filter { it.createdAtMillis >= sevenDaysAgo }
        // LIVE_NOW needs both status ACTIVE and an expiry strictly after nowMillis, so a load
        // expiring exactly at nowMillis is left out.
        DemandTimeWindow.LIVE_NOW -> loads.filter {
            it.status == "ACTIVE" && it.expiresAtMillis > nowMillis
        }
    }

    // A load is placed by its loading state, or by its unloading state when the loading state is
    // blank, so each filtered load falls into exactly one region bucket.
    val grouped = filtered.groupBy { load ->
        val state = load.loadingState.ifBlank { load.unloadingState }
        regionForStateCode(state)
    }

    // Clamped to at least 1, so the heatIntensity division never divides by zero. This also covers
    // an empty load list, which gives 1.
    val maxCount = IndiaFreightRegion.entries
        .maxOfOrNull { grouped[it]?.size ?: 0 }
        ?.coerceAtLeast(1) ?: 1

    // Walks the region entries rather than the grouped map, so regions without loads still appear
    // with an empty bucket and zero for every count.
    return IndiaFreightRegion.entries.map { region ->
        val bucket = grouped[region] ?: emptyList()
        // Uses the same ACTIVE-and-unexpired test as the LIVE_NOW filter, so under that window
        // liveLoads equals totalLoads for every region.
        val live = bucket.count { it.status == "ACTIVE" && it.expiresAtMillis > nowMillis }
        // Status and vehicle type are compared as exact strings, so a load whose vehicleType
        // matches none of the three counts toward totalLoads but toward none of the vehicle
        // counts.
        val booked = bucket.count { it.status == "BOOKED" }
        val open = bucket.count { it.vehicleType == "Open Vehicle" }
        val container = bucket.count { it.vehicleType == "Container" }
        val ac = bucket.count { it.vehicleType == "A/C Container" }
        // Fares of zero or below are dropped before averaging, so unpriced loads don't pull the
        // mean down; fares 0, 1000 and 2000 give 1500, and toLong truncates the Double result. A
        // bucket with no positive fare gives 0, which the card treats as having no average.
        val fares = bucket.map { it.tripFare }.filter { it > 0 }
        val avgFare = if (fares.isNotEmpty()) fares.average().toLong() else 0L
        // Finds the most frequent trimmed loading city; on a tie maxByOrNull keeps the first
        // maximal entry it meets. An empty or all-blank bucket gives an empty string.
        val topCity = bucket.map { it.loadingCity.trim() }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key.orEmpty()
        // States are trimmed and upper-cased with Locale.ROOT before counting, so "ka" and " KA"
        // count as one; cities above are only trimmed.
        val topState = bucket.map { it.loadingState.trim().uppercase(Locale.ROOT) }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key.orEmpty()

        // heatIntensity is this bucket's size over the busiest region's count, so region counts of
        // 8, 4 and 0 give 1.0, 0.5 and 0.0.
        RegionalDemandStat(
            region = region,
            totalLoads = bucket.size,
            liveLoads = live,
            bookedLoads = booked,
            openCount = open,
            containerCount = container,
            acContainerCount = ac,
            avgFare = avgFare,
            topCity = topCity,
            topStateCode = topState,
            heatIntensity = (bucket.size.toFloat() / maxCount).coerceIn(0f, 1f)
        )
    }
}

/**
 * Keeps the chosen time window and the selected region as local state. When Browse is pressed, it
 * passes the selected region's stateCodes to onBrowseRegionLoads.
 */
@Composable
fun RegionalDemandChartCard(
    loads: List<LoadListing>,
    nowMillis: Long,
    onBrowseRegionLoads: (Set<String>) -> Unit
) {
    // Held with remember, so the window returns to ALL whenever this card leaves and re-enters
    // composition.
    var timeWindow by remember { mutableStateOf(DemandTimeWindow.ALL) }
    // Keyed on loads, nowMillis and timeWindow, so changing any of them rebuilds the stats; a new
    // nowMillis alone moves the 7-day and live cut-offs.
    val stats = remember(loads, nowMillis, timeWindow) {
        buildRegionalDemandStats(loads, nowMillis, timeWindow)
    }

    val totalLoads = remember(stats) { stats.sumOf { it.totalLoads } }
    // Defaults the selection to the region with the most loads. maxByOrNull keeps the first of
    // equal totals, so when every region has zero it picks the first entry; SOUTH is used only if
    // stats is empty.
    val initialSelectedRegion = remember(stats) {
        stats.maxByOrNull { it.totalLoads }?.region ?: IndiaFreightRegion.SOUTH
    }
    // Keyed on initialSelectedRegion, so a tapped selection lasts only until the busiest region
    // changes, for instance after a window switch, and then it jumps back to the new busiest
    // region.
    var selectedRegion by remember(initialSelectedRegion) { mutableStateOf(initialSelectedRegion) }
    // Looks up the selected region in the current stats; the first() fallback applies only when
    // that region isn't present.
    val selectedStat = remember(stats, selectedRegion) {
        stats.firstOrNull { it.region == selectedRegion } ?: stats.first()
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("regional_demand_chart_card"),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = freightWhitePrimary),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        border = BorderStroke(1.dp, lightBorder)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Header
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.BarChart,
                    contentDescription = null,
                    tint = freightBlue,
                    modifier = Modifier.size(21.dp)
                )
                Column {
                    Text(
                        text = "Regional Load Demand Bar Chart",
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                        color = lightTextPrimary
                    )
                    Text(
                        text = "Live Firestore freight volume across India zones",
                        fontSize = 11.sp,
                        color = lightTextSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // Time window filter
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Draws one equal-width chip per DemandTimeWindow entry. Tapping a chip sets
                // timeWindow, which re-keys the stats above and can also reset the selection.
                DemandTimeWindow.entries.forEach { window ->
                    val selected = timeWindow == window
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { timeWindow = window }
                            .testTag("trend_window_${window.name}"),
                        shape = RoundedCornerShape(10.dp),
                        color = if (selected) freightBlueContainer else freightOffWhite,
                        border = BorderStroke(1.dp, if (selected) freightBlue else lightBorder)
                    ) {
                        Text(
                            text = window.label,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 7.dp),
                            fontSize = 11.sp,
                            color = if (selected) freightBlue else lightTextSecondary,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            HorizontalDivider(color = lightBorder)

            // When the window leaves no loads at all, the chart is skipped and an empty notice
            // names the current window instead.
            if (totalLoads == 0) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = freightOffWhite,
                    border = BorderStroke(1.dp, lightBorder)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.TrendingUp,
                            contentDescription = null,
                            tint = freightBlue,
                            modifier = Modifier.size(28.dp)
                        )
                        Text(
                            text = "No loads found for ${timeWindow.label}",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            color = lightTextPrimary
                        )
                        Text(
                            text = "Switch to All Data or post a load to view regional demand trends.",
                            fontSize = 11.sp,
                            color = lightTextSecondary,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            } else {
                // The chart reports taps through onSelectRegion; the card then updates
                // selectedRegion, which redraws the highlight and the summary below.
                RegionalBarChartView(
                    stats = stats,
                    selectedRegion = selectedRegion,
                    onSelectRegion = { selectedRegion = it }
                )

                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("selected_region_insight"),
                    shape = RoundedCornerShape(14.dp),
                    color = freightBlueContainer,
                    border = BorderStroke(1.dp, freightBlueBadge)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            Text(
                                text = "${selectedStat.region.label} • ${selectedStat.totalLoads} Loads",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                color = lightTextPrimary
                            )
                            // Live and booked counts always show. The hub appears only when a top
                            // city was found, and the average only when some fare was positive.
                            val chips = buildList {
                                add("${selectedStat.liveLoads} live")
                                add("${selectedStat.bookedLoads} booked")
                                if (selectedStat.topCity.isNotBlank()) add("Hub: ${selectedStat.topCity}")
                                if (selectedStat.avgFare > 0L) add("Avg ${formatInr(selectedStat.avgFare)}")
                            }
                            Text(
                                text = chips.joinToString(" • "),
                                fontSize = 11.sp,
                                color = lightTextSecondary,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // Browse shows only for a region with loads in the current window, so
                        // onBrowseRegionLoads is never called for an empty region from here.
                        if (selectedStat.totalLoads > 0) {
                            Spacer(Modifier.width(8.dp))
                            OutlinedButton(
                                onClick = { onBrowseRegionLoads(selectedStat.region.stateCodes) },
                                modifier = Modifier.testTag("browse_region_loads_button"),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = freightBlue,
                                    containerColor = freightWhitePrimary
                                ),
                                border = BorderStroke(1.dp, freightBlue),
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
                            ) {
                                Text(
                                    text = "Browse",
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    softWrap = false,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a grouped bar per region, with total loads in blue and live loads in green, both scaled
 * against a shared ceiling. A tap anywhere on the canvas selects the region of the column under
 * it.
 */
@Composable
private fun RegionalBarChartView(
    stats: List<RegionalDemandStat>,
    selectedRegion: IndiaFreightRegion,
    onSelectRegion: (IndiaFreightRegion) -> Unit
) {
    // The ceiling sits 15% above the largest total or live count, rounded up and never below 2,
    // which leaves headroom over the tallest bar. A largest count of 10 gives ceil(11.5) = 12, and
    // all zeros give ceil(1.15) = 2.
    val maxVal = remember(stats) {
        val mx = stats.maxOfOrNull { maxOf(it.totalLoads, it.liveLoads) } ?: 1
        ceil(mx.coerceAtLeast(1) * 1.15f).toInt().coerceAtLeast(2)
    }

    // animateFloatAsState is called once per stat inside map, so each animation is matched to its
    // stat by call position. stats must therefore keep the same length and order between
    // recompositions, which buildRegionalDemandStats provides by following the region entries.
    // Bars spring from their old height to the new ratio.
    val totalRatios = stats.map { stat ->
        animateFloatAsState(
            targetValue = (stat.totalLoads.toFloat() / maxVal.toFloat()).coerceIn(0f, 1f),
            animationSpec = spring(dampingRatio = 0.75f, stiffness = 200f),
            label = "total_${stat.region.id}"
        ).value
    }
    val liveRatios = stats.map { stat ->
        animateFloatAsState(
            targetValue = (stat.liveLoads.toFloat() / maxVal.toFloat()).coerceIn(0f, 1f),
            animationSpec = spring(dampingRatio = 0.75f, stiffness = 200f),
            label = "live_${stat.region.id}"
        ).value
    }

    val measurer = rememberTextMeasurer()

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = freightOffWhite,
        border = BorderStroke(1.dp, lightBorder)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(190.dp)
                    .pointerInput(stats) {
                        // Keyed on stats, so the detector restarts with the current list. It
                        // repeats the drawing code's leftPad and groupW so that a tap lands on the
                        // same column that is drawn there.
                        detectTapGestures { offset ->
                            val leftPad = 28.dp.toPx()
                            val chartW = (size.width - leftPad).coerceAtLeast(1f)
                            val groupW = chartW / stats.size.coerceAtLeast(1).toFloat()
                            // Taps in the left axis margin give a negative value, which toInt
                            // rounds toward zero and coerceIn keeps at 0, so they pick the first
                            // region. At density 1, with a 328px width and five stats, groupW is
                            // 60, and a tap at x = 150 gives 122 / 60, which is index 2.
                            val index = ((offset.x - leftPad) / groupW).toInt()
                                .coerceIn(0, stats.lastIndex)
                            onSelectRegion(stats[index].region)
                        }
                    }
                    .testTag("regional_bar_chart_canvas")
            ) {
                // leftPad holds the axis numbers, topPad leaves room for value labels above the
                // tallest bar, and bottomPad holds the region tags under the baseline. Both chart
                // sizes are kept at 1px or more.
                val leftPad = 28.dp.toPx()
                val topPad = 18.dp.toPx()
                val bottomPad = 24.dp.toPx()
                val chartW = (size.width - leftPad).coerceAtLeast(1f)
                val chartH = (size.height - topPad - bottomPad).coerceAtLeast(1f)
                val baseline = topPad + chartH

                val axisLabelStyle = TextStyle(
                    color = lightTextSecondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium
                )
                val valueStyle = TextStyle(
                    color = lightTextPrimary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )

                // Draws guide lines at 0, half and the full ceiling, with a solid baseline and
                // dashed lines above it. maxVal / 2 is integer division, so a ceiling of 12 gives
                // lines at 0, 6 and 12, and a ceiling of 5 gives 0, 2 and 5.
                for (step in listOf(0, maxVal / 2, maxVal).distinct()) {
                    val ratio = step.toFloat() / maxVal.toFloat()
                    val y = baseline - ratio * chartH
                    drawLine(
                        color = lightBorder,
                        start = Offset(leftPad, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1.dp.toPx(),
                        pathEffect = if (step == 0) null else PathEffect.dashPathEffect(floatArrayOf(8f, 6f))
                    )
                    // Each axis number ends 6dp left of the chart area and is centred on its line.
                    // Its x is clamped at 0 so a wide number isn't pushed off the canvas.
                    val label = measurer.measure(step.toString(), axisLabelStyle)
                    drawText(
                        textLayoutResult = label,
                        topLeft = Offset(
                            (leftPad - label.size.width - 6.dp.toPx()).coerceAtLeast(0f),
                            y - label.size.height / 2f
                        )
                    )
                }

                // Each region gets an equal column. The pair of bars takes 62% of it, up to 38dp,
                // and each bar is half of that less the gap, but never under 6dp. With groupW 60px
                // at density 1, barW is 37.2px and each bar is (37.2 - 3) / 2 = 17.1px wide.
                val groupW = chartW / stats.size.coerceAtLeast(1).toFloat()
                val barW = (groupW * 0.62f).coerceAtMost(38.dp.toPx())
                val gap = 3.dp.toPx()
                val barSegmentW = ((barW - gap) / 2f).coerceAtLeast(6.dp.toPx())

                stats.forEachIndexed { index, stat ->
                    val groupLeft = leftPad + index * groupW
                    val isSelected = stat.region == selectedRegion

                    // The highlight is inset 3dp on each side of the column and runs from 4dp
                    // above topPad to 2dp below the baseline.
                    if (isSelected) {
                        drawRoundRect(
                            color = freightBlueContainer,
                            topLeft = Offset(groupLeft + 3.dp.toPx(), topPad - 4.dp.toPx()),
                            size = Size(groupW - 6.dp.toPx(), chartH + 6.dp.toPx()),
                            cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx())
                        )
                    }

                    val totalFraction = totalRatios[index]
                    val liveFraction = liveRatios[index]
                    // A non-zero count gets at least 4dp so a single load stays visible beside a
                    // tall neighbour. A zero count gives height 0, and the checks below then draw
                    // neither bar nor label.
                    val totalH = (totalFraction * chartH).coerceAtLeast(
                        if (stat.totalLoads > 0) 4.dp.toPx() else 0f
                    )
                    val liveH = (liveFraction * chartH).coerceAtLeast(
                        if (stat.liveLoads > 0) 4.dp.toPx() else 0f
                    )

                    // Centres the two bars plus the gap inside the column. In the 60px example,
                    // totalX is groupLeft + (60 - 37.2) / 2 = groupLeft + 11.4.
                    val totalX = groupLeft + (groupW - (barSegmentW * 2f + gap)) / 2f
                    if (totalH > 0f) {
                        val totalTop = baseline - totalH
                        drawRoundRect(
                            brush = Brush.verticalGradient(
                                colors = listOf(freightBlue, freightBlueLight),
                                startY = totalTop,
                                endY = baseline
                            ),
                            topLeft = Offset(totalX, totalTop),
                            size = Size(barSegmentW, totalH),
                            cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                        )
                        // The count is centred over its bar 2dp above the top, with y clamped at 0
                        // so the label never starts above the canvas.
                        val txt = measurer.measure(stat.totalLoads.toString(), valueStyle)
                        drawText(
                            textLayoutResult = txt,
                            topLeft = Offset(
                                totalX + (barSegmentW - txt.size.width) / 2f,
                                (totalTop - txt.size.height - 2.dp.toPx()).coerceAtLeast(0f)
                            )
                        )
                    }

                    // The live bar sits to the right of the total bar after the gap, and it uses
                    // the green gradient and a green label to match the legend below.
                    val liveX = totalX + barSegmentW + gap
                    if (liveH > 0f) {
                        val liveTop = baseline - liveH
                        drawRoundRect(
                            brush = Brush.verticalGradient(
                                colors = listOf(freightGreenAccent, freightEmerald),
                                startY = liveTop,
                                endY = baseline
                            ),
                            topLeft = Offset(liveX, liveTop),
                            size = Size(barSegmentW, liveH),
                            cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                        )
                        val txt = measurer.measure(
                            stat.liveLoads.toString(),
                            valueStyle.copy(color = freightGreenText)
                        )
                        drawText(
                            textLayoutResult = txt,
                            topLeft = Offset(
                                liveX + (barSegmentW - txt.size.width) / 2f,
                                (liveTop - txt.size.height - 2.dp.toPx()).coerceAtLeast(0f)
                            )
                        )
                    }

                    // The region's short label is centred under its column 6dp below the baseline,
                    // drawn bold and blue when the region is selected.
                    val tagText = stat.region.shortLabel
                    val tagColor = if (isSelected) freightBlue else lightTextSecondary
                    val tagStyle = TextStyle(
                        color = tagColor,
                        fontSize = 10.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                    )
                    val tagLayout = measurer.measure(tagText, tagStyle)
                    drawText(
                        textLayoutResult = tagLayout,
                        topLeft = Offset(
                            groupLeft + (groupW - tagLayout.size.width) / 2f,
                            baseline + 6.dp.toPx()
                        )
                    )
                }
            }

            Spacer(Modifier.height(6.dp))
            // The legend dots use the top colours of the two bar gradients.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .background(freightBlue, CircleShape)
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    text = "Total Loads",
                    fontSize = 11.sp,
                    color = lightTextSecondary,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.width(16.dp))
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .background(freightGreenAccent, CircleShape)
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    text = "Live Active",
                    fontSize = 11.sp,
                    color = lightTextSecondary,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
