/*
 * Turns a tap on the regional bar chart into a callback with the tapped bar's region, treating
 * bars as equal slices of the width to the right of a 28dp axis.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal suspend fun PointerInputScope.detectRegionalBarTaps(
    stats: List<RegionalDemandStat>,
    onSelectRegion: (IndiaFreightRegion) -> Unit,
) {
    detectTapGestures(
        onTap = { tapOffset ->
            // Map the tap's x position to a bar index, skipping the left axis padding.
            val leftPad = with(this) { 28.dp.toPx() }
            val chartWidth = (size.width - leftPad).coerceAtLeast(1f)
            val relX = tapOffset.x - leftPad
            if (relX >= 0f && stats.isNotEmpty()) {
                // A tap at the far right edge gives exactly stats.size, which the clamp pulls back
                // to the last index.
                val idx = (relX / chartWidth * stats.size).toInt().coerceIn(0, stats.lastIndex)
                onSelectRegion(stats[idx].region)
            }
        },
    )
}
