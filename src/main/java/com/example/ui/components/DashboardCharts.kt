/*
 * Renders two dashboard cards with Jetpack Compose. The first is a grouped bar chart that compares
 * the average posted fare with the average bid price for the first four corridors. The second is a
 * fleet-mix card with a proportional stacked bar, one row per body type and pills for truck
 * lengths. In the corridor card, one selectedIdx state is written by taps on the Canvas and read
 * twice: the drawing code highlights that group, and the banner below it passes the selected
 * metric to onCorridorClick. Bar heights are amounts divided by a padded axis maximum and animated
 * by springs, and compactInrLabel formats the axis ticks. The fleet card keeps no state and passes
 * body types or length strings to the given callbacks.
 */
package com.example.ui.components

import androidx.compose.animation.core.Spring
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
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.FreightCorridorMetric
import com.example.data.VehicleMixMetric
import com.example.ui.theme.*
import kotlin.math.ceil
import kotlin.math.floor
import java.util.Locale

/**
 * Compact corridor rate card showing average posted fare vs average bid price for up to four corridors.
 */
@Composable
fun CorridorRatesChartCard(
    corridors: List<FreightCorridorMetric>,
    onCorridorClick: (FreightCorridorMetric) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the first four corridors, in list order, are charted, so the caller's order decides
    // which ones appear. The result is recomputed only when the corridors list changes by
    // equality, which makes it a stable key for the selection state and the gesture handler below.
    val chartCorridors = remember(corridors) {
        corridors.take(4)
    }
    // Selection starts at the first group and goes back to 0 whenever chartCorridors changes, so
    // an index from an older, longer list cannot carry over. Only the tap handler writes it, and
    // it checks the index against chartCorridors.indices first.
    var selectedIdx by remember(chartCorridors) { mutableIntStateOf(0) }
    // getOrNull yields null instead of throwing when the index is out of range, and the banner at
    // the bottom is drawn only for a non-null value.
    val selected = chartCorridors.getOrNull(selectedIdx)

    // The Canvas reuses this one remembered measurer for every axis and corridor label on each
    // redraw.
    val textMeasurer = rememberTextMeasurer()

    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("corridor_rate_chart_card"),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = freightWhitePrimary),
        border = BorderStroke(1.dp, lightBorder),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Surface(
                    modifier = Modifier.size(32.dp),
                    shape = RoundedCornerShape(9.dp),
                    color = freightBlueContainer
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = "💰",
                            fontSize = 15.sp
                        )
                    }
                }
                Column {
                    Text(
                        text = "Corridor Rate vs Avg Bid",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = lightTextPrimary
                    )
                    Text(
                        text = "Posted trip fare compared with average carrier bid",
                        fontSize = 11.sp,
                        color = lightTextSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            HorizontalDivider(color = lightBorder)

            // With no corridors, only an empty bordered surface appears; the chart, legend and
            // banner all live in the else branch.
            if (chartCorridors.isEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = freightOffWhite,
                    border = BorderStroke(1.dp, lightBorder)
                ) { }
            } else {
                // The axis is scaled to the largest single value across both series, so posted and
                // bid bars share one scale and can be compared. The 1,000 floor is applied after
                // remember and stops tiny or all-zero data from giving a near-zero axis: a maximum
                // of 800 becomes 1,000.
                val maxAmount = remember(chartCorridors) {
                    chartCorridors.maxOfOrNull { maxOf(it.avgPostedFare, it.avgBidPrice) } ?: 10_000L
                }.coerceAtLeast(1_000L)
                // Leave 15% headroom above the tallest bar
                val yMax = remember(maxAmount) {
                    // Worked example: a largest value of 40,000 gives a yMax of 46,000, so that
                    // bar fills about 87% of the plot height. Because of the 1,000 floor above,
                    // yMax is never below 1,150.
                    val padded = maxAmount * 1.15
                    ceil(padded).toLong().coerceAtLeast(1_000L)
                }

                // Each target is a fraction of yMax clamped to 0..1, so a negative amount becomes
                // an empty bar. With a yMax of 46,000, a posted fare of 23,000 targets 0.5.
                val postedTargets = chartCorridors.map { (it.avgPostedFare.toFloat() / yMax).coerceIn(0f, 1f) }
                val bidTargets = chartCorridors.map { (it.avgBidPrice.toFloat() / yMax).coerceIn(0f, 1f) }

                // animateFloatAsState starts at its first target without animating, then springs
                // from its current value to each new target, so bars grow or shrink smoothly when
                // the data changes. The labels only name the animations for tooling.
                val postedRatios = postedTargets.mapIndexed { i, target ->
                    animateFloatAsState(
                        targetValue = target,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessLow),
                        label = "posted_${chartCorridors[i].fromCity}_${chartCorridors[i].toCity}"
                    ).value
                }
                // The bid series uses the same spring but is kept as a separate list, so the two
                // bars of a group move independently.
                val bidRatios = bidTargets.mapIndexed { i, target ->
                    animateFloatAsState(
                        targetValue = target,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessLow),
                        label = "bid_${chartCorridors[i].fromCity}_${chartCorridors[i].toCity}"
                    ).value
                }

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = freightOffWhite,
                    border = BorderStroke(1.dp, lightBorder)
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp)
                    ) {
                        // The plot is a fixed 175dp tall. The drawing code reserves the 42dp left
                        // gutter for tick labels, 14dp at the top and 24dp at the bottom for the
                        // corridor labels.
                        Canvas(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(175.dp)
                                .pointerInput(chartCorridors) {
                                    // Tapping a corridor group selects it
                                    detectTapGestures { offset ->
                                        val leftPadding = 42.dp.toPx()
                                        // This must use the same 42dp gutter and equal-width
                                        // groups as the drawing code below, so that a tap selects
                                        // the group drawn under it. The indices check discards
                                        // taps in the gutter and to the right of the last group.
                                        val step = (size.width - leftPadding).coerceAtLeast(1f) / chartCorridors.size.coerceAtLeast(1)
                                        // Using floor here rather than plain truncation matters
                                        // for taps left of the plot. At density 1, a tap at x 32
                                        // gives (32 - 42) / 75 ≈ -0.13; floor turns that into -1,
                                        // which the check rejects, while truncation would give 0
                                        // and select the first group.
                                        val rawIndex = floor((offset.x - leftPadding) / step).toInt()
                                        if (rawIndex in chartCorridors.indices) {
                                            // Writing the state recomposes the card, so the
                                            // highlight and the banner both move to the tapped
                                            // corridor.
                                            selectedIdx = rawIndex
                                        }
                                    }
                                }
                                .testTag("corridor_rates_canvas")
                        ) {
                            val leftPadding = 42.dp.toPx()
                            val topPadding = 14.dp.toPx()
                            val bottomPadding = 24.dp.toPx()

                            val chartWidth = (size.width - leftPadding).coerceAtLeast(1f)
                            // The coerceAtLeast(1f) calls keep the width and height positive on a
                            // canvas smaller than its paddings, so the divisions and sizes below
                            // stay defined.
                            val chartHeight = (size.height - topPadding - bottomPadding).coerceAtLeast(1f)
                            // baseY is the pixel row of the zero line: every bar grows upward from
                            // it and the corridor labels hang below it.
                            val baseY = topPadding + chartHeight

                            val axisLabelStyle = TextStyle(
                                color = lightTextSecondary,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Medium
                            )

                            // Draws three horizontal guides at zero, half and full scale. The
                            // baseline is solid, and the other two are dashed with 8px dashes and
                            // 6px gaps.
                            val yTickFractions = listOf(0f, 0.5f, 1f)
                            yTickFractions.forEach { fraction ->
                                val y = baseY - (chartHeight * fraction)
                                drawLine(
                                    color = lightBorder,
                                    start = Offset(leftPadding, y),
                                    end = Offset(size.width, y),
                                    strokeWidth = 1.dp.toPx(),
                                    pathEffect = if (fraction == 0f) null else PathEffect.dashPathEffect(
                                        floatArrayOf(8f, 6f),
                                        0f
                                    )
                                )

                                // Tick values are fractions of yMax, so a yMax of 46,000 labels
                                // the guides ₹0, ₹23k and ₹46k through compactInrLabel.
                                val yValue = compactInrLabel((yMax * fraction).toLong())
                                val layout = textMeasurer.measure(
                                    text = yValue,
                                    style = axisLabelStyle
                                )
                                // Each label is right-aligned 6dp left of the gutter edge and
                                // centred vertically on its guide. The x is clamped at 0, so a
                                // label wider than the gutter starts at the canvas edge instead of
                                // off the canvas.
                                drawText(
                                    textLayoutResult = layout,
                                    topLeft = Offset(
                                        x = (leftPadding - layout.size.width - 6.dp.toPx()).coerceAtLeast(0f),
                                        y = y - layout.size.height / 2f
                                    )
                                )
                            }

                            // Groups split the plot width evenly, using the same step as the tap
                            // handler.
                            val groupWidth = chartWidth / chartCorridors.size.coerceAtLeast(1)
                            // Each pair of bars takes up to 56% of its group, capped at 42dp.
                            // Example at density 1 with a 300px plot and four corridors: groups
                            // are 75px and 75 × 0.56 = 42, so barWidth is 42 and each bar is (42 -
                            // 4) / 2 = 19px.
                            val barWidth = (groupWidth * 0.56f).coerceAtMost(42.dp.toPx())
                            val barGap = 4.dp.toPx()
                            // Each single bar is at least 8dp wide, whatever the group size.
                            val singleBarWidth = ((barWidth - barGap) / 2f).coerceAtLeast(8.dp.toPx())

                            chartCorridors.forEachIndexed { index, metric ->
                                val xStart = leftPadding + index * groupWidth
                                val isSelected = index == selectedIdx

                                // The highlight is drawn before the bars so they sit on top of it.
                                // It is inset 4dp on each side of the group and runs from 4dp
                                // above the plot top to 2dp below the baseline, since topPadding -
                                // 4dp plus chartHeight + 6dp ends at baseY + 2dp.
                                if (isSelected) {
                                    drawRoundRect(
                                        color = freightBlueContainer,
                                        topLeft = Offset(xStart + 4.dp.toPx(), topPadding - 4.dp.toPx()),
                                        size = Size(groupWidth - 8.dp.toPx(), chartHeight + 6.dp.toPx()),
                                        cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx())
                                    )
                                }

                                // Any positive amount gets a bar at least 4dp tall, so a very
                                // small value stays visible. A zero or negative amount has a
                                // minimum of 0, and with a ratio of 0 it draws no bar at all.
                                val postedMinH = if (metric.avgPostedFare > 0L) 4.dp.toPx() else 0f
                                val postedHeight = (chartHeight * postedRatios[index]).coerceAtLeast(postedMinH)
                                val bidMinH = if (metric.avgBidPrice > 0L) 4.dp.toPx() else 0f
                                val bidHeight = (chartHeight * bidRatios[index]).coerceAtLeast(bidMinH)

                                val totalBarsWidth = singleBarWidth * 2f + barGap
                                // The pair is centred in its group: in the 75px example the pair
                                // is 19 + 19 + 4 = 42px wide, so it starts 16.5px into the group.
                                val startInGroup = xStart + (groupWidth - totalBarsWidth) / 2f

                                // Skipped when the height is 0, so a corridor without a posted
                                // fare draws nothing instead of a zero-height shape.
                                if (postedHeight > 0f) {
                                    val postedLeft = startInGroup
                                    val postedTop = baseY - postedHeight
                                    // The gradient runs from each bar's own top down to the
                                    // baseline, so every bar shows the full colour range whatever
                                    // its height.
                                    drawRoundRect(
                                        brush = Brush.verticalGradient(
                                            listOf(freightBlue, freightBlueLight),
                                            startY = postedTop,
                                            endY = baseY
                                        ),
                                        topLeft = Offset(postedLeft, postedTop),
                                        size = Size(singleBarWidth, postedHeight),
                                        cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                                    )
                                }

                                // The bid bar sits right of the posted bar, one bar width plus the
                                // 4dp gap further along.
                                val bidLeft = startInGroup + singleBarWidth + barGap
                                if (bidHeight > 0f) {
                                    val bidTop = baseY - bidHeight
                                    drawRoundRect(
                                        brush = Brush.verticalGradient(
                                            listOf(freightGreenAccent, freightEmerald),
                                            startY = bidTop,
                                            endY = baseY
                                        ),
                                        topLeft = Offset(bidLeft, bidTop),
                                        size = Size(singleBarWidth, bidHeight),
                                        cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                                    )
                                }

                                // Labels use the first three characters of each city in upper
                                // case, so Mumbai and Delhi give MUM→DEL; names shorter than three
                                // characters are used whole.
                                val fromShort = metric.fromCity.take(3).uppercase()
                                val toShort = metric.toCity.take(3).uppercase()
                                val corridorLabel = "$fromShort→$toShort"
                                val cityLabelLayout = textMeasurer.measure(
                                    text = corridorLabel,
                                    style = TextStyle(
                                        color = if (isSelected) freightBlue else lightTextSecondary,
                                        fontSize = 10.sp,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                    )
                                )
                                // The label is centred under its group, 6dp below the baseline and
                                // inside the 24dp bottom padding; the selected group's label is
                                // bold and blue.
                                drawText(
                                    textLayoutResult = cityLabelLayout,
                                    topLeft = Offset(
                                        x = xStart + (groupWidth - cityLabelLayout.size.width) / 2f,
                                        y = baseY + 6.dp.toPx()
                                    )
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(6.dp))

                        // Each legend dot uses the top colour of its series' bar gradient: blue
                        // for posted fares and the green accent for bids.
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
                            Spacer(modifier = Modifier.width(5.dp))
                            Text(
                                text = "Avg Posted Fare",
                                color = lightTextSecondary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Spacer(modifier = Modifier.width(16.dp))
                            Box(
                                modifier = Modifier
                                    .size(9.dp)
                                    .background(freightGreenAccent, CircleShape)
                            )
                            Spacer(modifier = Modifier.width(5.dp))
                            Text(
                                text = "Avg Bid Price",
                                color = lightTextSecondary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }

                // The banner repeats the selected corridor in full and is the only place that
                // calls onCorridorClick; tapping the bars only changes the selection.
                if (selected != null) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onCorridorClick(selected) }
                            .testTag("selected_corridor_rate_banner"),
                        shape = RoundedCornerShape(12.dp),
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
                                    text = "${selected.fromCity} → ${selected.toCity}",
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = lightTextPrimary,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Zero or negative amounts are not formatted: a missing posted
                                // fare shows a dash and a missing bid shows No bids yet.
                                val postedLabel = if (selected.avgPostedFare > 0L) formatInr(selected.avgPostedFare) else "—"
                                val bidLabel = if (selected.avgBidPrice > 0L) formatInr(selected.avgBidPrice) else "No bids yet"
                                Text(
                                    text = "Posted: $postedLabel • Avg Bid: $bidLabel",
                                    fontSize = 11.sp,
                                    color = freightBlue,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            Text(
                                text = "Browse →",
                                color = freightBlue,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Compact tracker card showing fleet vehicle mix by body type and top requested truck feet sizes.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VehicleMixDashboardCard(
    vehicleMix: List<VehicleMixMetric>,
    topTruckFeet: List<Pair<String, Int>>,
    onBodyTypeClick: (String) -> Unit,
    onFeetClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This sum is the denominator for the segment widths. Its floor of 1 avoids dividing by zero
    // when all counts are zero, although the bar is hidden in that case.
    val totalCount = remember(vehicleMix) {
        vehicleMix.sumOf { it.totalLoads }.coerceAtLeast(1)
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("dashboard_vehicle_mix_card"),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = freightWhitePrimary),
        border = BorderStroke(1.dp, lightBorder),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Surface(
                    modifier = Modifier.size(32.dp),
                    shape = RoundedCornerShape(9.dp),
                    color = freightBlueContainer
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(text = "🚛", fontSize = 15.sp)
                    }
                }
                Column {
                    Text(
                        text = "Fleet Mix & Truck Demand",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = lightTextPrimary
                    )
                    Text(
                        text = "Share by vehicle body & top requested sizes",
                        fontSize = 11.sp,
                        color = lightTextSecondary
                    )
                }
            }

            // The stacked bar appears only when at least one body type has loads.
            if (vehicleMix.any { it.totalLoads > 0 }) {
                // The track is clipped to a rounded shape over a border-coloured background, which
                // shows through as the 2dp separators between segments.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(10.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(lightBorder),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Zero-load types are dropped here, so they get no segment, yet each still
                    // gets a row below. Colours are chosen by exact body-type string, and every
                    // other type is amber.
                    vehicleMix.filter { it.totalLoads > 0 }.forEach { metric ->
                        val color = when (metric.bodyType) {
                            "Container" -> containerBadgeFg
                            "A/C Container" -> acContainerBadgeFg
                            else -> freightAmber
                        }
                        // Row weights are relative, so the 5% floor can push their sum above 1 and
                        // Compose rescales all segments. Example: 90 and 2 loads out of 92 give
                        // 0.978 and 0.022; the second is raised to 0.05, so it takes about 0.05 /
                        // 1.028 of the width, just under 5%.
                        val weightFraction = (metric.totalLoads.toFloat() / totalCount).coerceAtLeast(0.05f)
                        Box(
                            modifier = Modifier
                                .weight(weightFraction)
                                .height(10.dp)
                                .background(color)
                        )
                    }
                }
            }

            // Every body type gets a row, including those with zero loads, in the given order.
            // Test tags replace spaces and slashes with underscores, so A/C Container becomes
            // dashboard_body_mix_A_C_Container.
            vehicleMix.forEach { metric ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onBodyTypeClick(metric.bodyType) }
                        .testTag("dashboard_body_mix_${metric.bodyType.replace(" ", "_").replace("/", "_")}"),
                    shape = RoundedCornerShape(12.dp),
                    color = freightOffWhite,
                    border = BorderStroke(1.dp, lightBorder.copy(alpha = 0.7f))
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 9.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        VehicleTypeBadge(metric.bodyType)
                        Column(horizontalAlignment = Alignment.End) {
                            // The percentage comes from the metric's own sharePercent field rather
                            // than from totalCount.
                            Text(
                                text = "${metric.totalLoads} Loads (${metric.sharePercent}%)",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                color = lightTextPrimary
                            )
                            // The live count always appears; the average fare is added only when
                            // positive. The result is either "3 live" alone or "3 live • Avg"
                            // followed by the formatted fare.
                            val subParts = buildList {
                                add("${metric.activeLoads} live")
                                if (metric.avgPostedFare > 0L) {
                                    add("Avg ${formatInr(metric.avgPostedFare)}")
                                }
                            }
                            Text(
                                text = subParts.joinToString(" • "),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = freightGreenText
                            )
                        }
                    }
                }
            }

            // The whole lengths section, with its divider and heading, is left out when there are
            // no pairs.
            if (topTruckFeet.isNotEmpty()) {
                HorizontalDivider(color = lightBorder)
                Text(
                    text = "Most Requested Truck Lengths",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = lightTextSecondary
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each pair is a length label and its frequency. The pill shows both, keeps
                    // the given order and passes only the label to onFeetClick. Spaces in the
                    // label become underscores in the test tag, so 20 ft gives
                    // dashboard_feet_pill_20_ft.
                    topTruckFeet.forEach { (feetStr, frequency) ->
                        Surface(
                            modifier = Modifier
                                .clickable { onFeetClick(feetStr) }
                                .testTag("dashboard_feet_pill_${feetStr.replace(" ", "_")}"),
                            shape = RoundedCornerShape(10.dp),
                            color = freightBlueContainer,
                            border = BorderStroke(1.dp, freightBlueBadge)
                        ) {
                            Text(
                                text = "$feetStr • $frequency",
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                color = freightBlue
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shortens an amount for axis ticks into thousands (k) or lakhs (L, units of 100,000). Branches
 * are checked top down, so zero and any negative amount read ₹0.
 */
private fun compactInrLabel(amount: Long): String {
    return when {
        amount <= 0L -> "₹0"
        // Lakhs keep one decimal under Locale.US, so the separator is always a dot: 150,000 gives
        // ₹1.5L and 1,234,567 gives ₹12.3L.
        amount >= 100_000L -> "₹${String.format(Locale.US, "%.1fL", amount / 100_000.0)}"
        // Thousands use integer division and truncate, so 23,000 gives ₹23k but 1,999 gives ₹1k.
        amount >= 1_000L -> "₹${amount / 1_000L}k"
        else -> "₹$amount"
    }
}
