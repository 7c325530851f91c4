package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppStrings
import com.example.ui.theme.freightBlue

@Composable
private fun GpsStatusRow(strings: AppStrings, gpsLoading: MutableState<Boolean>) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reading gpsLoading.value here makes the row recompose whenever loading starts or ends.
        // The spinner keeps the icon's 14.dp size so the label does not shift.
        if (gpsLoading.value) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), color = freightBlue, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.MyLocation, contentDescription = strings.useGps, modifier = Modifier.size(14.dp), tint = freightBlue)
        }
        Text(strings.useGps, color = freightBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Any string is stored as given, including an empty one, and composables reading vehicleType
 * recompose.
 */
private fun vehicleTypeSelected(option: String, vehicleType: MutableState<String>) {
    vehicleType.value = option
}

/**
 * The value is stored unchecked, and readers of feet recompose.
 */
private fun feetSelected(ft: String, feet: MutableState<String>) {
    feet.value = ft
}

@Composable
private fun FeetLabel(ft: String, selected: Boolean) {
    // Selection changes only the font weight. The size stays 12.sp.
    Text(
        ft,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
    )
}
