package com.example.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppStrings
import com.example.ui.theme.freightBlue
import com.example.ui.theme.freightBlueBadge
import com.example.ui.theme.freightBlueContainer
import com.example.ui.theme.freightGreenAccent
import com.example.ui.theme.freightGreenSoft
import com.example.ui.theme.freightGreenText
import com.example.ui.theme.freightOffWhite
import com.example.ui.theme.freightRed
import com.example.ui.theme.freightRedSoft
import com.example.ui.theme.freightRedText
import com.example.ui.theme.lightBorder
import com.example.ui.theme.lightTextPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val QUICK_CITY_NAMES = listOf(
    "Bengaluru", "Mumbai", "Chennai", "Hyderabad", "Pune", "Delhi",
    "Ahmedabad", "Kolkata", "Bhiwandi", "Hosur", "Surat", "Nagpur"
)

// Route section of the post-load card: origin/destination pickers, GPS lookup, quick cities and trip distance.
@Composable
private fun ColumnScope.PostLoadCardContent(
    strings: AppStrings, scope: CoroutineScope, context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onReverseGeocode: (Double, Double, String) -> Unit, onResolveSuggestion: suspend (String) -> RouteSuggestion?, onShowMessage: (String) -> Unit,
    loadingCityState: MutableState<String>, loadingDistrictState: MutableState<String>, loadingStateState: MutableState<String>,
    loadingLatState: MutableState<Double?>, loadingLngState: MutableState<Double?>, unloadingCityState: MutableState<String>,
    unloadingDistrictState: MutableState<String>, unloadingStateState: MutableState<String>, unloadingLatState: MutableState<Double?>,
    unloadingLngState: MutableState<Double?>, tripKmTextState: MutableState<String>, showManualKmState: MutableState<Boolean>,
    activePickerState: MutableState<PickerTarget?>, gpsLoadingState: MutableState<Boolean>, resolvingLocationState: MutableState<Boolean>
) {
    // These are delegated reads, so each use, including inside click lambdas, returns the current
    // state value rather than a copy from composition.
    val loadingCity by loadingCityState; val unloadingCity by unloadingCityState
    val tripKmText by tripKmTextState; val showManualKm by showManualKmState
    val gpsLoading by gpsLoadingState; val resolvingLocation by resolvingLocationState

    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("1. Route (From \u2192 To)", color = lightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Shown when either side is filled. Swapping with one side blank moves the blank
                // values, including null coordinates, to the other side.
                if (loadingCity.isNotBlank() || unloadingCity.isNotBlank()) {
                    // Swaps origin and destination
                    Surface(modifier = Modifier.clickable {
                        // The origin's five values are saved before they are overwritten.
                        // Coordinates move with their city, so lat/lng never end up paired with
                        // the other endpoint's name.
                        val tmpCity = loadingCity; val tmpDistrict = loadingDistrictState.value; val tmpState = loadingStateState.value
                        val tmpLat = loadingLatState.value; val tmpLng = loadingLngState.value
                        loadingCityState.value = unloadingCity; loadingDistrictState.value = unloadingDistrictState.value; loadingStateState.value = unloadingStateState.value
                        loadingLatState.value = unloadingLatState.value; loadingLngState.value = unloadingLngState.value
                        unloadingCityState.value = tmpCity; unloadingDistrictState.value = tmpDistrict; unloadingStateState.value = tmpState
                        unloadingLatState.value = tmpLat; unloadingLngState.value = tmpLng
                    }, shape = RoundedCornerShape(16.dp), color = freightOffWhite, border = BorderStroke(1.dp, lightBorder)) {
                        Icon(Icons.Default.SwapVert, contentDescription = null, modifier = Modifier.size(20.dp), tint = freightBlue)
                    }
                }
                // Disabled while a GPS lookup is running, so repeated taps cannot start a second
                // one. The loading-side states are passed in, so a GPS result fills the origin.
                Surface(modifier = Modifier.clickable(enabled = !gpsLoading) { requestGps(context, locationPermissionLauncher, scope, onReverseGeocode, onShowMessage, gpsLoadingState, loadingCityState, loadingDistrictState, loadingStateState, loadingLatState, loadingLngState, activePickerState) }.testTag("use_gps_button"), shape = RoundedCornerShape(16.dp), color = freightBlueContainer, border = BorderStroke(1.dp, freightBlueBadge)) {
                    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (gpsLoading) { CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = freightBlue); Spacer(Modifier.width(6.dp)); Text(strings.detectingLocation, color = freightBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                        else { Icon(Icons.Default.GpsFixed, contentDescription = null, modifier = Modifier.size(14.dp), tint = freightBlue); Spacer(Modifier.width(4.dp)); Text(strings.useGpsButton, color = freightBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
        // The clear action is null while the city is blank. When it runs, it resets all five
        // origin fields so no old coordinates stay with an empty city.
        RouteEndpointButton("Loading From (Origin)", "Tap to search city, hub, or industrial area...", loadingCity, loadingDistrictState.value, loadingStateState.value, freightGreenAccent, freightGreenSoft, freightGreenText, "post_loading_search", { activePickerState.value = PickerTarget.LOADING }, if (loadingCity.isNotBlank()) ({ loadingCityState.value = ""; loadingDistrictState.value = ""; loadingStateState.value = ""; loadingLatState.value = null; loadingLngState.value = null }) else null)
        // Same rules as the origin row, applied to the destination fields.
        RouteEndpointButton("Unloading To (Destination)", "Tap to search destination city or hub...", unloadingCity, unloadingDistrictState.value, unloadingStateState.value, freightRed, freightRedSoft, freightRedText, "post_unloading_search", { activePickerState.value = PickerTarget.UNLOADING }, if (unloadingCity.isNotBlank()) ({ unloadingCityState.value = ""; unloadingDistrictState.value = ""; unloadingStateState.value = ""; unloadingLatState.value = null; unloadingLngState.value = null }) else null)

        // Quick city chips
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the first eight names become chips, so order in QUICK_CITY_NAMES decides which
            // cities appear; the last four are never shown.
            items(QUICK_CITY_NAMES.take(8)) { city ->
                AssistChip(onClick = {
                    val target = if (loadingCity.isBlank()) PickerTarget.LOADING else PickerTarget.UNLOADING
                    activePickerState.value = null
                    resolvingLocationState.value = true
                    scope.launch {
                        // A null result still fills the endpoint. The chip name is used for both
                        // city and district, state stays blank and coordinates are null.
                        val suggestion = onResolveSuggestion(city)
                        if (target == PickerTarget.LOADING) {
                            loadingCityState.value = suggestion?.city ?: city; loadingDistrictState.value = suggestion?.district ?: city; loadingStateState.value = suggestion?.state ?: ""
                            loadingLatState.value = suggestion?.lat; loadingLngState.value = suggestion?.lng
                        } else {
                            unloadingCityState.value = suggestion?.city ?: city; unloadingDistrictState.value = suggestion?.district ?: city; unloadingStateState.value = suggestion?.state ?: ""
                            unloadingLatState.value = suggestion?.lat; unloadingLngState.value = suggestion?.lng
                        }
                        // Cleared only after the endpoint fields are written, so the progress bar
                        // covers the whole lookup.
                        resolvingLocationState.value = false
                    }
                }, label = { Text(city, fontSize = 11.sp) }, shape = RoundedCornerShape(8.dp))
            }
        }
        if (resolvingLocation) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = freightBlue)

        // An empty or "0" field becomes 0, which shows the prompt text instead of a distance.
        val tripKmInt = tripKmText.toIntOrNull() ?: 0
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = freightBlueContainer) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Route, contentDescription = null, modifier = Modifier.size(18.dp), tint = freightBlue)
                    Text(if (tripKmInt > 0) "Route Distance: $tripKmInt KM" else "Pick From & To for auto KM", color = freightBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Text(if (showManualKm) "Hide" else "Edit KM", modifier = Modifier.clickable { showManualKmState.value = !showManualKm }.padding(horizontal = 6.dp, vertical = 2.dp), color = freightBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        AnimatedVisibility(visible = showManualKm) {
            // Keeps digits only, up to five, so the value is at most 99999 and always fits an Int.
            // For example, pasting "1,250 km" stores "1250".
            OutlinedTextField(value = tripKmText, onValueChange = { tripKmTextState.value = it.filter(Char::isDigit).take(5) }, modifier = Modifier.fillMaxWidth().testTag("post_trip_km"), label = { Text("Trip Distance") }, suffix = { Text(" KM") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, shape = RoundedCornerShape(12.dp))
        }
    }
}
