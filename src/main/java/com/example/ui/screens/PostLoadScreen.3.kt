package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import com.example.data.PlaceSuggestion
import com.example.data.ReverseGeocodeResult
import com.example.ui.theme.freightBlue
import com.example.ui.theme.freightWhitePrimary
import com.example.ui.theme.lightTextPrimary
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope

// Location permission result: either fine or coarse access is enough to fetch the GPS position.
private fun onPermissionsResult(
    onShowMessage: (String) -> Unit,
    scope: CoroutineScope,
    context: Context,
    onReverseGeocode: suspend (Double, Double) -> ReverseGeocodeResult?,
    gpsLoading: MutableState<Boolean>,
    loadingCity: MutableState<String>,
    loadingDistrict: MutableState<String>,
    loadingState: MutableState<String?>,
    loadingLat: MutableState<Double?>,
    loadingLng: MutableState<Double?>,
    activePicker: MutableState<PickerTarget?>,
): (Map<String, Boolean>) -> Unit = { perms: Map<String, Boolean> ->
    val granted = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        perms[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (granted) {
        fetchGpsAndReverseGeocode(
            scope,
            context,
            onReverseGeocode,
            onShowMessage,
            gpsLoading,
            loadingCity,
            loadingDistrict,
            loadingState,
            loadingLat,
            loadingLng,
            activePicker,
        )
    } else {
        // No retry is made here; the user is sent to manual city search instead.
        onShowMessage("Location permission denied. Search or pick loading city.")
    }
}

/**
 * Checks the current grants first and prompts only when neither location permission is held.
 */
private fun requestGps(
    context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    onReverseGeocode: suspend (Double, Double) -> ReverseGeocodeResult?,
    onShowMessage: (String) -> Unit,
    gpsLoading: MutableState<Boolean>,
    loadingCity: MutableState<String>,
    loadingDistrict: MutableState<String>,
    loadingState: MutableState<String?>,
    loadingLat: MutableState<Double?>,
    loadingLng: MutableState<Double?>,
    activePicker: MutableState<PickerTarget?>,
) {
    val fineGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    val coarseGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    // Either grant is enough, and an existing grant skips the system prompt entirely.
    if (fineGranted || coarseGranted) {
        fetchGpsAndReverseGeocode(
            scope,
            context,
            onReverseGeocode,
            onShowMessage,
            gpsLoading,
            loadingCity,
            loadingDistrict,
            loadingState,
            loadingLat,
            loadingLng,
            activePicker,
        )
    } else {
        // Both permissions are requested together so the user may grant approximate location only;
        // the result handler accepts either one.
        locationPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ),
        )
    }
}
@Composable
private fun confirmDateButton(
    datePickerState: DatePickerState,
    pickupDate: MutableState<String>,
    showLightDatePicker: MutableState<Boolean>,
) {
    // Keyed on datePickerState so the click lambda follows a new picker state instance; the
    // selected millis are read at click time, not at composition.
    TextButton(onClick = remember(datePickerState) {
        {
            // With no day selected the pickup date is left unchanged, but the picker is still
            // closed below.
            datePickerState.selectedDateMillis?.let { millis ->
                // The picker reports the selected day as UTC midnight.
                val fmt = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                // Without UTC the formatter would use the device zone, so west of UTC a
                // UTC-midnight value shows the previous day: 0 millis is 01/01/1970 in UTC but
                // 31/12/1969 at UTC-5.
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                setPickupDate(pickupDate, fmt.format(millis))
            }
            setShowLightDatePicker(showLightDatePicker, false)
        }
    }) { Text("OK") }
}

@Composable
private fun dismissDateButton(showLightDatePicker: MutableState<Boolean>) {
    // With no key, the lambda from the first composition is kept, along with the
    // showLightDatePicker it captured then.
    TextButton(onClick = remember { { setShowLightDatePicker(showLightDatePicker, false) } }) {
        Text("Cancel")
    }
}

@Composable
private fun ColumnScope.datePickerContent(datePickerState: DatePickerState) {
    DatePicker(
        state = datePickerState,
        colors = DatePickerDefaults.colors(
            containerColor = freightWhitePrimary,
            titleContentColor = lightTextPrimary,
            headlineContentColor = freightBlue,
            selectedDayContainerColor = freightBlue,
            selectedDayContentColor = freightWhitePrimary,
            todayContentColor = freightBlue,
            todayDateBorderColor = freightBlue,
        ),
    )
}
/**
 * Binds target up front so the returned callback needs only the suggestion; every state is passed
 * through unchanged to applySelectedPlace.
 */
private fun onSuggestionSelected(
    target: PickerTarget,
    scope: CoroutineScope,
    activePicker: MutableState<PickerTarget?>,
    onResolveSuggestion: Function2<*, *, *>,
    resolvingLocation: MutableState<Boolean>,
    loadingCity: MutableState<String>,
    loadingDistrict: MutableState<String>,
    loadingState: MutableState<String?>,
    loadingLat: MutableState<Double?>,
    loadingLng: MutableState<Double?>,
    unloadingCity: MutableState<String>,
    unloadingDistrict: MutableState<String>,
    unloadingState: MutableState<String?>,
    unloadingLat: MutableState<Double?>,
    unloadingLng: MutableState<Double?>,
): (PlaceSuggestion) -> Unit = { suggestion: PlaceSuggestion ->
    applySelectedPlace(
        scope,
        activePicker,
        onResolveSuggestion,
        resolvingLocation,
        loadingCity,
        loadingDistrict,
        loadingState,
        loadingLat,
        loadingLng,
        unloadingCity,
        unloadingDistrict,
        unloadingState,
        unloadingLat,
        unloadingLng,
        target,
        suggestion,
    )
}
