/*
 * Turns a tap on the corridor chart into an index written to the shared MutableIntState, treating
 * corridors as equal slices of the width to the right of a 42dp axis.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import com.example.data.FreightCorridorMetric

internal suspend fun PointerInputScope.detectCorridorRatesTaps(
    chartCorridors: List<FreightCorridorMetric>,
    selectedIdx: MutableIntState,
) {
    detectTapGestures(
        onTap = { offset ->
            // Map the tap's x position to a corridor index, skipping the left axis padding.
            val leftPad = 42.dp.toPx()
            val chartW = (size.width - leftPad).coerceAtLeast(1f)
            val relX = offset.x - leftPad
            if (relX >= 0f && chartCorridors.isNotEmpty()) {
                // With 300px after the padding and 5 corridors, a tap 130px in gives 130/300*5 =
                // 2.16, which truncates to index 2.
                val idx = (relX / chartW * chartCorridors.size).toInt()
                selectedIdx.intValue = idx.coerceIn(0, chartCorridors.lastIndex)
            }
        },
    )
}
