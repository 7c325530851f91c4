package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.Pair

// Today and tomorrow fall back to "Pick Date"; any other non-blank date is shown as is.
@Composable
private fun RowScope.DatePickerButtonContent(
    todayStr: String,
    tomorrowStr: String,
    pickupDate: MutableState<String>
) {
    androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Default.DateRange, contentDescription = null, modifier = androidx.compose.ui.Modifier.size(16.dp))
    Spacer(modifier = androidx.compose.ui.Modifier.width(4.dp))
    androidx.compose.material3.Text(text = if (pickupDateValue(pickupDate) == todayStr || pickupDateValue(pickupDate) == tomorrowStr) "Pick Date" else pickupDateValue(pickupDate).takeIf({ it.isNotBlank() }) ?: "Pick Date", fontSize = 12.sp, maxLines = 1)
}
private fun setPickupDateToToday(todayStr: String, pickupDate: MutableState<String>) {
    setPickupDate(pickupDate, todayStr)
}
private fun setPickupDateToTomorrow(tomorrowStr: String, pickupDate: MutableState<String>) {
    setPickupDate(pickupDate, tomorrowStr)
}
private fun showTimePicker(
    context: android.content.Context,
    pickupTime: MutableState<String>,
    isInOneHourSelected: MutableState<Boolean>
) {
    val cal = java.util.Calendar.getInstance()
    // The dialog opens at the current time, and the false flag gives a 12-hour clock to match the
    // stored format.
    android.app.TimePickerDialog(context, android.R.style.Theme_Material_Light_Dialog_Alert, { _, h, min ->
        val chosen = java.util.Calendar.getInstance()
        // The chosen calendar starts from now, so only hour and minute change; the date and
        // seconds stay current, and the format drops the seconds anyway.
        chosen.set(java.util.Calendar.HOUR_OF_DAY, h)
        chosen.set(java.util.Calendar.MINUTE, min)
        // Locale.ENGLISH keeps the AM/PM marker in English whatever the device locale, so 14:05 is
        // stored as "02:05 PM".
        setPickupTime(pickupTime, java.text.SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH).format(chosen.time))
        // A manually picked time clears the one-hour shortcut so the two choices never both appear
        // selected.
        setInOneHourSelected(isInOneHourSelected, false)
    }, cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE), false).show()
}
/**
 * Shows the route summary and the publish button; it reads the form fields but never changes them.
 */
@Composable
private fun PublishLoadSection(
    isBusy: Boolean,
    effectiveLoadCoords: Pair<Double?, Double?>,
    effectiveUnloadCoords: Pair<Double?, Double?>,
    onShowMessage: (String) -> Unit,
    contactPhone: MutableState<String>,
    onPublishLoad: (String, String, String, String, Double, Double, String, String, Int?, Double?, Double?, String, Long?, String, String, String, Double?, Double?, String, Double?, Double?, String?) -> Unit,
    posterName: MutableState<String>,
    loadingCity: MutableState<String>,
    unloadingCity: MutableState<String>,
    tripKmText: MutableState<String>,
    feet: MutableState<String>,
    vehicleType: MutableState<String>,
    loadingState: MutableState<String>,
    unloadingState: MutableState<String>,
    weightTonsText: MutableState<String>,
    tripFareText: MutableState<String>,
    secondaryPhone: MutableState<String>,
    loadingDistrict: MutableState<String>,
    loadingLat: MutableState<String>,
    loadingLng: MutableState<String>,
    unloadingDistrict: MutableState<String>,
    unloadingLat: MutableState<String>,
    unloadingLng: MutableState<String>,
    materialType: MutableState<String>,
    pickupDate: MutableState<String>,
    todayStr: String,
    pickupTime: MutableState<String>,
    oneHourLaterStr: String,
    showManualKm: MutableState<Boolean>,
    showCustomMaterial: MutableState<Boolean>,
    isInOneHourSelected: MutableState<Boolean>,
    strings: com.example.data.AppStrings
) {
    Column(modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp), horizontalAlignment = androidx.compose.ui.Alignment.Start) {
        // The route summary appears only when both cities are non-blank; otherwise a grey hint is
        // shown. The km part is added only when the trip km text parses as a positive Int, so "0",
        // "12.5" or "abc" drop it while "150" gives " • 150 km".
        androidx.compose.material3.Text(text = if (loadingCityValue(loadingCity).isNotBlank() && unloadingCityValue(unloadingCity).isNotBlank()) loadingCityValue(loadingCity) + " → " + unloadingCityValue(unloadingCity) + (if ((tripKmTextValue(tripKmText).toIntOrNull() ?: 0) > 0) " • " + tripKmTextValue(tripKmText) + " km" else "") + " • " + feetValue(feet) + " • " + vehicleTypeValue(vehicleType) else "Pick From & To cities, enter 10-digit mobile, and tap Publish", color = if (loadingCityValue(loadingCity).isNotBlank() && unloadingCityValue(unloadingCity).isNotBlank()) com.example.ui.theme.freightBlue else com.example.ui.theme.lightTextSecondary, fontSize = 11.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1)
        // The button is disabled while busy, so a publish cannot be started again until the
        // current one finishes. All form state is handed to onPublishLoadClick together with the
        // Column scope.
        androidx.compose.material3.Button(onClick = { onPublishLoadClick(this@Column, onShowMessage, onPublishLoad, loadingCity, loadingState, unloadingCity, unloadingState, tripKmText, effectiveLoadCoords, effectiveUnloadCoords, weightTonsText, tripFareText, contactPhone, secondaryPhone, posterName, loadingDistrict, loadingLat, loadingLng, unloadingDistrict, unloadingLat, unloadingLng, vehicleType, feet, materialType, pickupDate, todayStr, pickupTime, oneHourLaterStr, showManualKm, showCustomMaterial, isInOneHourSelected) }, modifier = androidx.compose.ui.Modifier.fillMaxWidth().height(50.dp).testTag("publish_load_button"), enabled = !isBusy, shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp), colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = com.example.ui.theme.freightBlue)) {
            // While busy, the spinner takes the place of the icon and label instead of being drawn
            // beside them.
            if (isBusy) {
                androidx.compose.material3.CircularProgressIndicator(modifier = androidx.compose.ui.Modifier.size(22.dp), color = com.example.ui.theme.freightWhitePrimary, strokeWidth = 2.dp)
            } else {
                androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Default.LocalShipping, contentDescription = null, modifier = androidx.compose.ui.Modifier.size(19.dp))
                Spacer(modifier = androidx.compose.ui.Modifier.width(7.dp))
                androidx.compose.material3.Text(text = strings.publishLoadMarket, fontSize = 14.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}
