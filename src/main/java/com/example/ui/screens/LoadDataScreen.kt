/*
 * Shows how many load posts fall into each truck length over a chosen recent time window, as a bar
 * chart and a matching list. A single composable keeps the selected window index as state.
 * Changing it rekeys a chain of remembered values: cutoff time, then filtered loads, then per-feet
 * counts, then the largest count. Each step recomputes only when its own inputs change. The header
 * badge, the chart and the list all read from those same derived values, and the chart's count
 * row, canvas and label row share one computed width inside a horizontal scroll.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppStrings
import com.example.data.IndianTransportConstants
import com.example.data.LoadListing
import com.example.ui.components.FeetBadge
import com.example.ui.theme.freightBlue
import com.example.ui.theme.freightBlueBadge
import com.example.ui.theme.freightBlueContainer
import com.example.ui.theme.freightOffWhite
import com.example.ui.theme.freightWhitePrimary
import com.example.ui.theme.lightBorder
import com.example.ui.theme.lightTextPrimary
import com.example.ui.theme.lightTextSecondary
import java.util.Calendar
import java.util.TimeZone

/**
 * Takes the full load list and the current time from the caller instead of reading the clock
 * itself, so the window boundaries move only when nowMillis changes; strings supplies only the
 * header title here.
 */
@Composable
fun LoadDataScreen(
    allLoads: List<LoadListing>,
    nowMillis: Long,
    strings: AppStrings
) {
    // Plain remember keeps the choice across recompositions only, so the first chip is selected
    // again whenever this composable re-enters the composition.
    var selectedWindowIndex by remember { mutableIntStateOf(0) } // 0=Same Day, 1=3 Days, 2=1 Week

    // Keyed on whole minutes of nowMillis, so midnight is recomputed at most once per minute even
    // if nowMillis ticks faster; the Calendar uses the device's default time zone, giving local
    // midnight rather than UTC midnight.
    val startOfTodayMillis = remember(nowMillis / 60000) {
        Calendar.getInstance(TimeZone.getDefault()).apply {
            timeInMillis = nowMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    // The Same Day window is calendar-based, but the other two are rolling: 3 days is 259,200,000
    // ms and 1 week is 604,800,000 ms back from nowMillis, so a load posted at 10:00 three days
    // ago drops out at 10:00 today. Any index other than 0 or 1 falls to the one-week case.
    val cutoffMillis = remember(selectedWindowIndex, nowMillis, startOfTodayMillis) {
        when (selectedWindowIndex) {
            0 -> startOfTodayMillis // Same day (today)
            1 -> nowMillis - 3L * 24 * 60 * 60 * 1000 // Last 3 days
            else -> nowMillis - 7L * 24 * 60 * 60 * 1000 // Last 1 week
        }
    }

    // Filter loads based on time selection
    val windowLoads = remember(allLoads, cutoffMillis) {
        // Keeps loads created at or after the cutoff; a timestamp of 0 or less is treated as unset
        // and excluded even when the cutoff would admit it. Only the start of the window is
        // checked, with no upper bound.
        allLoads.filter {
            it.createdAtMillis >= cutoffMillis && it.createdAtMillis > 0L
        }
    }

    // Group by feet and aggregate counts
    val feetStats = remember(windowLoads) {
        // Counts loads per feet string exactly as stored, so values that differ only in case or
        // spacing form separate groups, while blank values are pooled under Other. Every key in
        // the resulting map has a count of at least one.
        val countsMap = windowLoads.groupingBy { 
            if (it.feet.isBlank()) "Other" else it.feet 
        }.eachCount()
        
        // Standard truck categories plus any other posted feet values, keeping only those with posts
        val allFeetOptions = (IndianTransportConstants.TRUCK_FEET_OPTIONS + countsMap.keys).distinct()
        // Standard options come first in the combined list, so their order decides the chart
        // order, and distinct drops a posted value that repeats a standard one. Zero-count options
        // are then removed, so only feet with posts are shown. Example: two 20 ft loads and one
        // blank load yield 20 ft with 2 and Other with 1.
        allFeetOptions.map { feet ->
            FeetPostCount(feet = feet, count = countsMap[feet] ?: 0)
        }.filter { it.count > 0 }
            .ifEmpty { 
                // If there are no posts, fall back to standard feet options with 0 counts
                listOf("14 ft", "17 ft", "20 ft", "22 ft", "32 ft", "Pickup", "Dost", "Tata Ace").map { 
                    // Because every counted key has at least one post, this fallback is reached
                    // only when the window holds no loads at all; it then yields a row of 3dp stub
                    // bars and zero-load list rows.
                    FeetPostCount(it, 0) 
                } 
            }
    }

    // Floored at 1 so bar and progress fractions never divide by zero; in the all-zero fallback
    // the maximum is 0 and becomes 1, giving every fraction 0.
    val maxCount = remember(feetStats) {
        (feetStats.maxOfOrNull { it.count } ?: 1).coerceAtLeast(1)
    }

    // The order must stay in step with the chip indexes below and with the cutoff `when` above.
    val windowTitle = when (selectedWindowIndex) {
        0 -> "Same Day (Today)"
        1 -> "Last 3 Days"
        else -> "Last 1 Week"
    }

    // The header sits above a weighted column that takes the remaining height and scrolls on its
    // own, so the header stays fixed while the chart and list scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(freightOffWhite)
            .testTag("load_data_screen")
    ) {
        // Elegant Top Header
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = freightWhitePrimary,
            shadowElevation = 2.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.BarChart,
                        contentDescription = null,
                        tint = freightBlue,
                        modifier = Modifier.size(24.dp)
                    )
                    Column {
                        Text(
                            text = strings.loadData,
                            color = lightTextPrimary,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Loads Posted by Truck Feet",
                            color = lightTextSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
                // Quick Stats Summary Badge
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = freightBlueContainer
                ) {
                    // Counts every load in the window, including those pooled under Other, so it
                    // equals the sum of the counts shown in the breakdown list.
                    Text(
                        text = "${windowLoads.size} Posted",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = freightBlue,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Scrollable content below the header
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 78.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Time Range Selection Bar (Same Day, 3 Days, 1 Week)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Clicking a chip stores its index, which rekeys cutoffMillis and, through it,
                // windowLoads, feetStats and maxCount; each chip takes equal weight so the three
                // share the row width.
                listOf(0 to "Same Day", 1 to "Last 3 Days", 2 to "1 Week").forEach { (index, title) ->
                    val selected = selectedWindowIndex == index
                    FilterChip(
                        selected = selected,
                        onClick = { selectedWindowIndex = index },
                        label = {
                            Text(
                                text = title,
                                modifier = Modifier.fillMaxWidth(),
                                fontSize = 12.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                textAlign = TextAlign.Center
                            )
                        },
                        shape = RoundedCornerShape(14.dp),
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = freightWhitePrimary,
                            selectedContainerColor = freightBlueBadge,
                            selectedLabelColor = freightBlue
                        ),
                        border = FilterChipDefaults.filterChipBorder(
                            enabled = true,
                            selected = selected,
                            borderColor = lightBorder,
                            selectedBorderColor = freightBlue
                        ),
                        modifier = Modifier
                            .weight(1f)
                            .testTag("load_data_window_$index")
                    )
                }
            }

            // Main Bar Graph Dashboard Card
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("feet_bar_graph_card"),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = freightWhitePrimary),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, lightBorder)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.Straighten,
                                contentDescription = null,
                                tint = freightBlue,
                                modifier = Modifier.size(20.dp)
                            )
                            Text(
                                text = "Loads Posted by Feet • $windowTitle",
                                color = lightTextPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    HorizontalDivider(color = lightBorder)

                    // Gives each category a 56dp column with a 300dp floor: 8 categories give
                    // 448dp, while 3 give 168dp, which is raised to 300dp. The count row, canvas
                    // and label row all take this width, and the enclosing horizontal scroll lets
                    // wider charts extend past the screen.
                    val barChartWidth: androidx.compose.ui.unit.Dp = (56f * feetStats.size).dp.coerceAtLeast(300.dp)

                    // Dynamic Horizontally Scrolling Graph
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                    ) {
                        // Corresponding counts row floating above bars
                        Row(
                            modifier = Modifier.width(barChartWidth),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            // One 56dp count cell per stat, in the same order as the bars, spread
                            // by SpaceEvenly across the chart width.
                            feetStats.forEach { stat ->
                                Text(
                                    text = stat.count.toString(),
                                    modifier = Modifier.width(56.dp),
                                    color = if (stat.count > 0) freightBlue else lightTextSecondary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }

                        // Height is applied before padding, so the drawing area is 160dp minus
                        // 12dp of vertical padding, 148dp tall; all bar heights below are
                        // fractions of that.
                        Canvas(
                            modifier = Modifier
                                .width(barChartWidth)
                                .height(160.dp)
                                .padding(top = 6.dp, bottom = 6.dp)
                        ) {
                            val chartWidth = size.width
                            val chartHeight = size.height
                            // Four steps give five guide lines, one per quarter of the height plus
                            // the top edge.
                            val gridSteps = 4

                            // Draw subtle horizontal background grid lines / dashed graph guidelines
                            val dashEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
                            // Lines sit at 0, 25, 50, 75 and 100 percent of the height; only the
                            // bottom one, where i equals gridSteps, is solid and serves as the
                            // baseline, and the rest use 8px dashes with 8px gaps.
                            for (i in 0..gridSteps) {
                                val y = chartHeight * (i.toFloat() / gridSteps)
                                drawLine(
                                    color = lightBorder,
                                    start = Offset(0f, y),
                                    end = Offset(chartWidth, y),
                                    strokeWidth = 1.dp.toPx(),
                                    pathEffect = if (i == gridSteps) null else dashEffect
                                )
                            }

                            // Draw vertical rounded bar chart
                            val visibleBars = feetStats.size.coerceAtLeast(1)
                            // Splits the canvas width into one equal slot per stat; the floor of 1
                            // guards the division, since feetStats always has at least one entry.
                            val slotWidth = chartWidth / visibleBars
                            // Bars fill 48% of their slot, up to 30dp: at 448dp with 8 stats a
                            // slot is 56dp and the bar 26.88dp, while at 300dp with 3 stats the
                            // 48dp result is capped at 30dp.
                            val barWidth = (slotWidth * 0.48f).coerceAtMost(30.dp.toPx())

                            feetStats.forEachIndexed { index, stat ->
                                // Percentage fraction height
                                val fraction = (stat.count.toFloat() / maxCount).coerceIn(0f, 1f)
                                // Zero counts draw a 3dp stub so the category still shows, and
                                // nonzero counts scale against maxCount but never drop below 8dp.
                                // Example: with maxCount 10, a count of 5 is 74dp of the 148dp
                                // area; with maxCount 40, a count of 1 would be 3.7dp and is
                                // raised to 8dp.
                                val barHeight = if (stat.count == 0) 3.dp.toPx() else (chartHeight * fraction).coerceAtLeast(8.dp.toPx())
                                
                                // Centres the bar in its slot; startY subtracts the bar height
                                // because canvas y grows downward, so every bar rests on the solid
                                // bottom line.
                                val startX = index * slotWidth + (slotWidth - barWidth) / 2f
                                val startY = chartHeight - barHeight

                                // Zero-count stubs use the border colour, matching the grey count
                                // text drawn above them.
                                drawRoundRect(
                                    color = if (stat.count > 0) freightBlue else lightBorder,
                                    topLeft = Offset(startX, startY),
                                    size = Size(barWidth, barHeight),
                                    cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
                                )
                            }
                        }

                        // Feet category labels aligned beneath each bar
                        Row(
                            modifier = Modifier.width(barChartWidth),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Labels are kept to one line with an ellipsis, so a long posted feet
                            // value cannot grow the row or push its neighbours.
                            feetStats.forEach { stat ->
                                Text(
                                    text = stat.feet,
                                    modifier = Modifier.width(56.dp),
                                    color = lightTextPrimary,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }

                    HorizontalDivider(color = lightBorder)

                    // Clean detailed key breakdown list below graph
                    feetStats.forEach { stat ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Each breakdown row repeats a chart stat: FeetBadge receives the feet
                            // string, the progress bar shows the same count-over-maxCount fraction
                            // without the chart's minimum heights, and the text gives the raw
                            // count.
                            FeetBadge(stat.feet)
                            
                            // Visual progress bar
                            LinearProgressIndicator(
                                progress = { if (stat.count == 0) 0f else (stat.count.toFloat() / maxCount).coerceIn(0f, 1f) },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(8.dp)
                                    .clip(RoundedCornerShape(4.dp)),
                                color = freightBlue,
                                trackColor = freightOffWhite
                            )

                            // Zero-count rows, which occur only in the no-loads fallback list, use
                            // the secondary text colour.
                            Text(
                                text = "${stat.count} Loads",
                                color = if (stat.count > 0) lightTextPrimary else lightTextSecondary,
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
