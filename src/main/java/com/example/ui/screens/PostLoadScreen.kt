package com.example.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.AppStrings
import com.example.data.IndianTransportConstants
import com.example.data.PlaceSuggestion
import com.example.data.ReverseGeocodeResult
import com.example.data.UserProfile
import com.example.ui.theme.AcContainerBadgeBg
import com.example.ui.theme.AcContainerBadgeFg
import com.example.ui.theme.ContainerBadgeBg
import com.example.ui.theme.ContainerBadgeFg
import com.example.ui.theme.FreightBlue
import com.example.ui.theme.FreightBlueBadge
import com.example.ui.theme.FreightGreen
import com.example.ui.theme.FreightGreenSoft
import com.example.ui.theme.FreightOffWhite
import com.example.ui.theme.FreightWhitePrimary
import com.example.ui.theme.LightBorder
import com.example.ui.theme.LightTextPrimary
import com.example.ui.theme.LightTextSecondary
import com.example.ui.theme.OpenVehicleBadgeBg
import com.example.ui.theme.OpenVehicleBadgeFg

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

// ─────────────────────────────────────────────
// Post Load Screen.
// Grouped cards: Where / Truck & Cargo / When.
// City-first picker, live road-distance preview, single actionable CTA at bottom.
// ─────────────────────────────────────────────

private val QUICK_CITY_NAMES = listOf(
    "Bengaluru", "Mumbai", "Chennai", "Hyderabad",
    "Pune", "Delhi", "Ahmedabad", "Kolkata",
    "Bhiwandi", "Hosur", "Surat", "Nagpur"
)

private val QUICK_WEIGHT_PRESETS = listOf("5", "9", "14", "20", "25")
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun PostLoadScreen(
    userProfile: UserProfile?,
    isBusy: Boolean,
    isMapplsConfigured: Boolean,
    strings: AppStrings,
    onShowMessage: (String) -> Unit,
    onAutosuggest: suspend (String) -> List<PlaceSuggestion>,
    onResolveSuggestion: suspend (PlaceSuggestion) -> PlaceSuggestion?,
    onReverseGeocode: suspend (Double, Double) -> ReverseGeocodeResult?,
    onComputeDrivingKm: suspend (Double, Double, Double, Double) -> Int,
    onPublishLoad: (String, String, String, String, Double, Double, String, String, String, Double, Double, String, String, Double, String, Long, Int, String, String, String, String, () -> Unit) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // These three are captured once on first composition and never refresh. If the screen stays
    // open past midnight, or for more than an hour, "Today", "Tomorrow" and the default pickup
    // time go stale. Chip selection compares pickupDate against these exact strings, so every date
    // must use the same dd/MM/yyyy pattern and ENGLISH locale.
    val today = remember { SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Calendar.getInstance().time) }
    val tomorrow = remember {
        val cal = Calendar.getInstance(); cal.add(Calendar.DAY_OF_YEAR, 1)
        SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(cal.time)
    }
    // The pickup time is fixed at first composition (for example 02:10 PM when opened at 01:10 PM)
    // and is never edited on this screen.
    val inOneHour = remember {
        val cal = Calendar.getInstance(); cal.add(Calendar.HOUR_OF_DAY, 1)
        SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(cal.time)
    }

    var activePicker by remember { mutableStateOf<PickerTarget?>(null) }

    var loadingCity by remember { mutableStateOf("") }
    var loadingDistrict by remember { mutableStateOf("") }
    var loadingState by remember { mutableStateOf("") }
    var loadingLat by remember { mutableStateOf<Double?>(null) }
    var loadingLng by remember { mutableStateOf<Double?>(null) }

    var unloadingCity by remember { mutableStateOf("") }
    var unloadingDistrict by remember { mutableStateOf("") }
    var unloadingState by remember { mutableStateOf("") }
    var unloadingLat by remember { mutableStateOf<Double?>(null) }
    var unloadingLng by remember { mutableStateOf<Double?>(null) }

    // Holds either the computed road distance or the user's manual entry, both as digit strings.
    var tripKmText by remember { mutableStateOf("") }
    var showManualKm by remember { mutableStateOf(false) }

    // These defaults are compared by string with the option lists. A card or chip is highlighted
    // only when the value matches exactly.
    var vehicleType by remember { mutableStateOf("Open Vehicle") }
    var feet by remember { mutableStateOf("20 ft") }
    var weightTonsText by remember { mutableStateOf("") }
    var tripFareText by remember { mutableStateOf("") }
    var materialType by remember { mutableStateOf("General Freight") }
    var showCustomMaterial by remember { mutableStateOf(false) }

    // Starts on today with the one-hour option checked, so by default the published date is an
    // empty string.
    var pickupDate by remember { mutableStateOf(today) }
    var pickupTime by remember { mutableStateOf(inOneHour) }
    var isInOneHourSelected by remember { mutableStateOf(true) }
    var showLightDatePicker by remember { mutableStateOf(false) }

    // Keyed on the profile value, so if the profile's name or phone changes, the field resets to
    // it and drops any edit.
    var posterName by remember(userProfile?.ownerName) { mutableStateOf(userProfile?.ownerName ?: "") }
    var contactPhone by remember(userProfile?.phone) { mutableStateOf(userProfile?.phone ?: "") }
    var secondaryPhone by remember { mutableStateOf("") }

    var gpsLoading by remember { mutableStateOf(false) }
    var resolvingLocation by remember { mutableStateOf(false) }

    // Exact lat/lng from GPS or a resolved suggestion wins. Otherwise a city plus a two-letter
    // state code falls back to the lookup table, and anything else yields null. All four inputs
    // are keys, so the pair is recomputed whenever any of them changes.
    val effectiveLoadCoords = remember(loadingLat, loadingLng, loadingCity, loadingState) {
        when {
            loadingLat != null && loadingLng != null -> loadingLat!! to loadingLng!!
            loadingCity.isNotBlank() && loadingState.length == 2 -> IndianTransportConstants.fallbackCoordinates(loadingCity, loadingState)
            else -> null
        }
    }
    val effectiveUnloadCoords = remember(unloadingLat, unloadingLng, unloadingCity, unloadingState) {
        when {
            unloadingLat != null && unloadingLng != null -> unloadingLat!! to unloadingLng!!
            unloadingCity.isNotBlank() && unloadingState.length == 2 -> IndianTransportConstants.fallbackCoordinates(unloadingCity, unloadingState)
            else -> null
        }
    }

    // Keyed on both effective coordinate pairs, so changing either point cancels any in-flight
    // distance call and starts a new one. A result is written only when both ends are known.
    // Clearing one end keeps the last km value, and a new result overwrites any km the user typed
    // by hand.
    LaunchedEffect(effectiveLoadCoords, effectiveUnloadCoords) {
        if (effectiveLoadCoords != null && effectiveUnloadCoords != null) {
            val km = onComputeDrivingKm(
                effectiveLoadCoords.first, effectiveLoadCoords.second,
                effectiveUnloadCoords.first, effectiveUnloadCoords.second
            )
            tripKmText = km.toString()
        }
    }

    // Requests fine and coarse together and continues if either is granted, so a coarse-only grant
    // still attempts lastLocation. The fused provider's lastLocation can be null when no recent
    // fix exists. gpsLoading is reset on every path: null location, failure, or after reverse
    // geocoding returns.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { given ->
        if (given.values.any { it }) {
            gpsLoading = true
            val fused = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context)
            fused.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    // Reverse geocoding is a suspend call, so it runs in the composition scope.
                    // gpsLoading stays true until it returns, which keeps the GPS button disabled
                    // meanwhile.
                    scope.launch {
                        val rev = onReverseGeocode(location.latitude, location.longitude)
                        gpsLoading = false
                        if (rev != null) {
                            loadingCity = rev.city; loadingDistrict = rev.district; loadingState = rev.state
                            loadingLat = location.latitude; loadingLng = location.longitude
                            activePicker = null
                        } else {
                            onShowMessage("GPS matched but location could not be resolved. Try selecting a city instead.")
                        }
                    }
                } else {
                    gpsLoading = false
                    onShowMessage("GPS matched but location could not be resolved. Try selecting a city instead.")
                }
            }.addOnFailureListener {
                gpsLoading = false
                onShowMessage("GPS matched but location could not be resolved. Try selecting a city instead.")
            }
        } else {
            onShowMessage("Location access denied. You can pick the city manually below.")
        }
    }

    val postLoadGreen = FreightGreen
    val softGreen = FreightGreenSoft

    if (showLightDatePicker) {
        // Opens with the current moment selected, so Done without tapping a day keeps today's
        // date.
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = System.currentTimeMillis())
        val lightColors = DatePickerDefaults.colors(
            containerColor = FreightWhitePrimary
        )
        DatePickerDialog(
            onDismissRequest = { showLightDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    val selectedMillis = datePickerState.selectedDateMillis
                    if (selectedMillis != null) {
                        // Done with no selection simply closes the dialog. Picking a date does not
                        // clear isInOneHourSelected, so while that box is checked the chosen date
                        // is not published.
                        pickupDate = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(java.util.Date(selectedMillis))
                    }
                    showLightDatePicker = false
                }, colors = ButtonDefaults.textButtonColors(contentColor = FreightGreen)) {
                    Text("Done", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showLightDatePicker = false }, colors = ButtonDefaults.textButtonColors(contentColor = LightTextSecondary)) {
                    Text("Cancel")
                }
            },
            colors = lightColors
        ) { DatePicker(state = datePickerState) }
    }

    // Copied into a local val so it smart-casts. The callbacks below capture this value, so a
    // suggestion that resolves later still writes to the side that was open when it was tapped.
    val picker = activePicker
    if (picker != null) {
        val city = if (picker == PickerTarget.LOADING) loadingCity else unloadingCity
        val district = if (picker == PickerTarget.LOADING) loadingDistrict else unloadingDistrict
        val st = if (picker == PickerTarget.LOADING) loadingState else unloadingState
        LocationFinderSheet(
            target = picker,
            isMapplsConfigured = isMapplsConfigured,
            currentCity = city, currentDistrict = district, currentState = st,
            onDismiss = { activePicker = null },
            onAutosuggest = onAutosuggest,
            onResolve = { suggestion ->
                scope.launch {
                    resolvingLocation = true
                    val resolved = onResolveSuggestion(suggestion)
                    resolvingLocation = false
                    // If resolving returns null, nothing is changed and the sheet stays open so
                    // another suggestion can be chosen.
                    if (resolved != null) {
                        if (picker == PickerTarget.LOADING) {
                            loadingCity = resolved.city; loadingDistrict = resolved.district; loadingState = resolved.state
                            loadingLat = resolved.latitude; loadingLng = resolved.longitude
                        } else {
                            unloadingCity = resolved.city; unloadingDistrict = resolved.district; unloadingState = resolved.state
                            unloadingLat = resolved.latitude; unloadingLng = resolved.longitude
                        }
                        activePicker = null
                    }
                }
            },
            onFill = { c, d, s ->
                val cleanState = IndianTransportConstants.toStateCode(s)
                val coords = IndianTransportConstants.fallbackCoordinates(c, cleanState)
                if (picker == PickerTarget.LOADING) {
                    loadingCity = c.trim()
                    loadingDistrict = d.trim().ifBlank { c.trim() }
                    loadingState = cleanState
                    loadingLat = coords.first; loadingLng = coords.second
                } else {
                    unloadingCity = c.trim()
                    unloadingDistrict = d.trim().ifBlank { c.trim() }
                    unloadingState = cleanState
                    unloadingLat = coords.first; unloadingLng = coords.second
                }
                activePicker = null
            }
        )
    }

    // Both points need a non-blank city and a two-character state code, the same test the
    // coordinate fallback uses. Weight must parse as a Double, so ".", "1.2.3" and blank all fail.
    // Fare and distance are not required here.
    val isFormValid = loadingCity.isNotBlank() && loadingState.length == 2 &&
            unloadingCity.isNotBlank() && unloadingState.length == 2 &&
            weightTonsText.isNotBlank() && weightTonsText.toDoubleOrNull() != null &&
            materialType.isNotBlank() && posterName.isNotBlank() && contactPhone.isNotBlank()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FreightOffWhite)
            .imePadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = FreightWhitePrimary,
            shadowElevation = 2.dp
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        strings.postLoadTitle,
                        color = LightTextPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Quick 1-page form • Live in market for 3 hours",
                        color = LightTextSecondary,
                        fontSize = 11.sp
                    )
                }
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = softGreen
                ) {
                }
            }
        }

        // weight(1f) gives this scrolling column the remaining height, which keeps the CTA bar
        // pinned below it. imePadding on the outer column lifts the bar above the keyboard.
        Column(
            modifier = Modifier
                .weight(1f)
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = FreightWhitePrimary),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                border = BorderStroke(1.dp, LightBorder)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("1. Where", color = LightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        // Only the fine permission is checked here. With coarse access alone, each
                        // tap goes through the permission launcher again, and its callback
                        // performs the lookup.
                        TextButton(
                            onClick = {
                                val hasGpsFine = androidx.core.content.ContextCompat.checkSelfPermission(
                                    context,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION
                                ) == android.content.pm.PackageManager.PERMISSION_GRANTED

                                if (hasGpsFine) {
                                    // Same flow as the permission callback, but it fills the
                                    // loading side directly without touching the picker sheet.
                                    gpsLoading = true
                                    val fused = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context)
                                    fused.lastLocation.addOnSuccessListener { location ->
                                        if (location != null) {
                                            scope.launch {
                                                val rev = onReverseGeocode(location.latitude, location.longitude)
                                                gpsLoading = false
                                                if (rev != null) {
                                                    loadingCity = rev.city; loadingDistrict = rev.district; loadingState = rev.state
                                                    loadingLat = location.latitude; loadingLng = location.longitude
                                                } else {
                                                    onShowMessage("GPS fix ongoing. Type the city name to continue.")
                                                }
                                            }
                                        } else {
                                            gpsLoading = false
                                            onShowMessage("GPS fix ongoing. Type the city name to continue.")
                                        }
                                    }.addOnFailureListener {
                                        gpsLoading = false
                                        onShowMessage("GPS fix ongoing. Type the city name to continue.")
                                    }
                                } else {
                                    locationPermissionLauncher.launch(
                                        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                    )
                                }
                            },
                            enabled = !gpsLoading,
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                            modifier = Modifier.height(28.dp)
                        ) {
                            if (gpsLoading) {
                                CircularProgressIndicator(strokeWidth = 1.5.dp, color = postLoadGreen, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                            }
                            Text("Use GPS", color = postLoadGreen, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                        }
                    }
                    SimpleFilledInputCapsule(
                        label = strings.loadingPoint,
                        value = when {
                            // The full state name is shown only for a two-character code;
                            // otherwise only the city appears.
                            loadingCity.isNotBlank() && loadingState.length == 2 -> "${loadingCity}, ${IndianTransportConstants.stateNameFromCode(loadingState)}"
                            loadingCity.isNotBlank() -> loadingCity
                            else -> ""
                        },
                        hint = "Tap to choose city",
                        isFloatingLabelActive = loadingCity.isNotBlank(),
                        accent = postLoadGreen,
                        onClick = { activePicker = PickerTarget.LOADING },
                        testTagValue = "post_input_loading_point",
                        testTagOpenFinder = "post_btn_open_autosuggest_loading"
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Unloading Point", color = LightTextPrimary, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        // Offered only while unloading is empty and loading is set. It copies
                        // coordinates as well, so both effective points become equal and the
                        // button label reports the match.
                        if (unloadingCity.isBlank() && loadingCity.isNotBlank()) {
                            TextButton(
                                onClick = {
                                    unloadingCity = loadingCity; unloadingDistrict = loadingDistrict; unloadingState = loadingState
                                    unloadingLat = loadingLat; unloadingLng = loadingLng
                                },
                                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                                modifier = Modifier.height(26.dp)
                            ) { Text("One-way · same as source", color = FreightBlue, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                    SimpleFilledInputCapsule(
                        label = strings.unloadingPoint,
                        value = when {
                            unloadingCity.isNotBlank() && unloadingState.length == 2 -> "${unloadingCity}, ${IndianTransportConstants.stateNameFromCode(unloadingState)}"
                            unloadingCity.isNotBlank() -> unloadingCity
                            else -> ""
                        },
                        hint = "Tap to choose city",
                        isFloatingLabelActive = unloadingCity.isNotBlank(),
                        accent = FreightBlue,
                        onClick = { activePicker = PickerTarget.UNLOADING },
                        testTagValue = "post_input_unloading_point",
                        testTagOpenFinder = "post_btn_open_autosuggest_unloading"
                    )

                    // ── live distance preview ──
                    if (tripKmText.isNotBlank() && !showManualKm) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = softGreen
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("🚛  ", fontSize = 14.sp)
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        "Road distance",
                                        color = postLoadGreen,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Row(verticalAlignment = Alignment.Bottom) {
                                        Text(
                                            tripKmText,
                                            color = postLoadGreen,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        Spacer(Modifier.width(4.dp))
                                        Text("km", color = postLoadGreen, fontSize = 11.sp)
                                    }
                                }
                                TextButton(
                                    onClick = { showManualKm = true },
                                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                                    modifier = Modifier.height(26.dp)
                                ) { Text("Edit", color = postLoadGreen, fontWeight = FontWeight.Bold, fontSize = 11.sp) }
                            }
                        }
                    }
                    // Digits only, at most 5 characters. Publishing still clamps the value to
                    // 25..5000 km.
                    if (showManualKm) {
                        OutlinedTextField(
                            value = tripKmText,
                            onValueChange = { input -> tripKmText = input.filter { c -> c.isDigit() }.take(5) },
                            label = { Text("Total Distance (km)", fontSize = 11.sp) },
                            modifier = Modifier.fillMaxWidth().testTag("post_trip_km_manual"),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                            shape = RoundedCornerShape(12.dp), singleLine = true,
                            colors = freightTextFieldColors(postLoadGreen)
                        )
                    }
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = FreightWhitePrimary),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                border = BorderStroke(1.dp, LightBorder)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "2. Truck & Cargo",
                        color = LightTextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Styling matches the exact strings "Container" and "A/C Container"; every
                        // other option gets the open-vehicle style and icon. The test tag turns
                        // spaces and slashes into underscores, so "A/C Container" becomes
                        // post_vehicle_card_A_C_Container.
                        IndianTransportConstants.BODY_TYPE_POST_OPTIONS.forEach { opt ->
                            val sel = (vehicleType == opt)
                            val (bgStyle, fgStyle, iconVector) = when (opt) {
                                "Container" -> Triple(
                                    ContainerBadgeBg,
                                    ContainerBadgeFg,
                                    Icons.Default.Inbox
                                )

                                "A/C Container" -> Triple(
                                    AcContainerBadgeBg,
                                    AcContainerBadgeFg,
                                    Icons.Default.AcUnit
                                )

                                else -> Triple(
                                    OpenVehicleBadgeBg,
                                    OpenVehicleBadgeFg,
                                    Icons.Default.LocalShipping
                                )
                            }
                            Surface(
                                modifier = Modifier.weight(1f).heightIn(min = 66.dp).clickable { vehicleType = opt }.testTag("post_vehicle_card_${opt.replace(" ", "_").replace("/", "_")}"),
                                shape = RoundedCornerShape(14.dp),
                                color = if (sel) bgStyle else FreightOffWhite,
                                border = BorderStroke(if (sel) 2.dp else 1.dp, if (sel) fgStyle else LightBorder)
                            ) {
                                Column(
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Icon(
                                        imageVector = iconVector,
                                        contentDescription = opt,
                                        modifier = Modifier.size(21.dp),
                                        tint = if (sel) fgStyle else LightTextSecondary
                                    )
                                    Text(
                                        text = opt,
                                        color = if (sel) fgStyle else LightTextPrimary,
                                        fontSize = 11.sp,
                                        fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                    }
                    Text(
                        text = "Truck Size (Feet)",
                        color = LightTextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        IndianTransportConstants.TRUCK_FEET_OPTIONS.forEach { ftLabel ->
                            val sel = (feet == ftLabel)
                            FilterChip(
                                selected = sel,
                                onClick = { feet = ftLabel },
                                label = { Text(ftLabel) },
                                modifier = Modifier.testTag("post_feet_chip_${ftLabel.replace(" ", "_")}"),
                                shape = RoundedCornerShape(12.dp),
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = FreightOffWhite,
                                    selectedContainerColor = FreightBlueBadge,
                                    selectedLabelColor = FreightBlue
                                ),
                                border = FilterChipDefaults.filterChipBorder(
                                    enabled = true,
                                    selected = sel,
                                    borderColor = LightBorder,
                                    selectedBorderColor = FreightBlue
                                )
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedTextField(
                            value = weightTonsText,
                            onValueChange = { input -> weightTonsText = input.filter { it.isDigit() || it == '.' }.take(6) },
                            modifier = Modifier.weight(1f).testTag("post_weight_tons"),
                            label = { Text("Weight (tons)", fontSize = 11.sp) },
                            placeholder = { Text("e.g. 9", fontSize = 11.sp) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next),
                            shape = RoundedCornerShape(12.dp),
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = tripFareText,
                            onValueChange = { input -> tripFareText = input.filter { it.isDigit() }.take(8) },
                            modifier = Modifier.weight(1f).testTag("post_trip_fare"),
                            label = { Text("Trip Fare", fontSize = 11.sp) },
                            prefix = { Text("₹ ") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                            shape = RoundedCornerShape(12.dp),
                            singleLine = true
                        )
                    }
                    LazyRow(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
                        // A preset stores its exact string. The chip is selected only on an exact
                        // string match, so "9.0" does not highlight "9".
                        items(QUICK_WEIGHT_PRESETS) { presetTonsValue ->
                            FilterChip(
                                selected = weightTonsText == presetTonsValue,
                                onClick = { weightTonsText = presetTonsValue },
                                label = { Text("$presetTonsValue") },
                                modifier = Modifier.testTag("post_weight_preset_${presetTonsValue.replace(" ", "_")}"),
                                shape = RoundedCornerShape(12.dp),
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = FreightGreenSoft,
                                    selectedLabelColor = FreightGreen
                                )
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Material Type",
                            color = LightTextPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Only shows or hides the text field. materialType keeps its current value
                        // either way.
                        Row(
                            modifier = Modifier.clickable { showCustomMaterial = !showCustomMaterial }.padding(horizontal = 4.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.Edit,
                                contentDescription = null,
                                modifier = Modifier.size(13.dp),
                                tint = FreightBlue
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = if (showCustomMaterial) "Done" else "Custom",
                                color = FreightBlue,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    LazyRow(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
                        // Selection compares trimmed text case-insensitively. Custom text that
                        // spells a chip name therefore highlights that chip.
                        items(IndianTransportConstants.QUICK_MATERIAL_CHIPS) { material ->
                            FilterChip(
                                selected = materialType.trim().equals(material.trim(), ignoreCase = true),
                                onClick = { materialType = material },
                                label = { Text(material) },
                                shape = RoundedCornerShape(12.dp),
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = FreightBlueBadge,
                                    selectedLabelColor = FreightBlue
                                )
                            )
                        }
                    }
                    AnimatedVisibility(visible = showCustomMaterial) {
                        OutlinedTextField(
                            value = materialType,
                            onValueChange = { newMaterial -> materialType = newMaterial.take(120) },
                            modifier = Modifier.fillMaxWidth().testTag("post_material_type"),
                            label = { Text("Custom material", fontSize = 11.sp) },
                            shape = RoundedCornerShape(12.dp), singleLine = true
                        )
                    }
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = FreightWhitePrimary),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                border = BorderStroke(1.dp, LightBorder)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("3. When & Poster", color = LightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Today and Tomorrow show as selected only while the one-hour option is
                        // off. Tapping either one turns it off.
                        FilterChip(
                            selected = (pickupDate == today && !isInOneHourSelected),
                            onClick = { pickupDate = today; isInOneHourSelected = false },
                            label = { Text("Today") }, modifier = Modifier.testTag("post_date_today"), shape = RoundedCornerShape(12.dp),
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = FreightBlueBadge, selectedLabelColor = FreightBlue)
                        )
                        FilterChip(
                            selected = (pickupDate == tomorrow && !isInOneHourSelected),
                            onClick = { pickupDate = tomorrow; isInOneHourSelected = false },
                            label = { Text("Tomorrow") }, modifier = Modifier.testTag("post_date_tomorrow"), shape = RoundedCornerShape(12.dp),
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = FreightBlueBadge, selectedLabelColor = FreightBlue)
                        )
                        // The chip shows the chosen date only when it is neither today nor
                        // tomorrow and the one-hour option is off; otherwise it reads "Pick date".
                        FilterChip(
                            selected = false, onClick = { showLightDatePicker = true },
                            label = { Text(if (!isInOneHourSelected && pickupDate != today && pickupDate != tomorrow) pickupDate else "Pick date") },
                            modifier = Modifier.testTag("post_date_other"), shape = RoundedCornerShape(12.dp),
                            colors = FilterChipDefaults.filterChipColors(labelColor = LightTextSecondary)
                        )
                    }
                    Spacer(modifier = Modifier.height(2.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = isInOneHourSelected,
                            onCheckedChange = { checked -> isInOneHourSelected = checked },
                            colors = CheckboxDefaults.colors(checkedColor = FreightGreen, uncheckedColor = LightTextSecondary, checkmarkColor = FreightWhitePrimary), modifier = Modifier.size(18.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Pickup in 1 hour", color = LightTextPrimary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                    OutlinedTextField(
                        value = posterName, onValueChange = { posterName = it },
                        label = { Text("Poster name", fontSize = 11.sp) }, modifier = Modifier.fillMaxWidth().testTag("post_poster_name"),
                        colors = freightTextFieldColors(postLoadGreen), shape = RoundedCornerShape(12.dp), singleLine = true
                    )
                    // Digits only, up to 15, the E.164 maximum. A leading "+" is stripped.
                    OutlinedTextField(
                        value = contactPhone, onValueChange = { contactPhone = it.filter { c -> c.isDigit() }.take(15) },
                        label = { Text("Contact", fontSize = 11.sp) }, modifier = Modifier.fillMaxWidth().testTag("post_contact_phone"),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                        shape = RoundedCornerShape(12.dp), singleLine = true, colors = freightTextFieldColors(postLoadGreen)
                    )
                    OutlinedTextField(
                        value = secondaryPhone, onValueChange = { secondaryPhone = it.filter { c -> c.isDigit() }.take(15) },
                        label = { Text("Alternative contact (optional)", fontSize = 11.sp) }, modifier = Modifier.fillMaxWidth().testTag("post_secondary_phone"),
                        shape = RoundedCornerShape(12.dp), singleLine = true, colors = freightTextFieldColors(postLoadGreen)
                    )
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
        }

        // ── Sticky CTA bar ───────────────────────────
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = FreightWhitePrimary,
            shadowElevation = 8.dp,
            border = BorderStroke(1.dp, LightBorder)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Not busy and both effective points known. The button additionally requires
                // isFormValid. Equal coordinates change only the label and do not disable it.
                val postEnabled = !isBusy && effectiveLoadCoords != null && effectiveUnloadCoords != null
                // A blank or unparseable weight is sent as 0.0 tons, and tons are multiplied by
                // 1000 (for example "9" becomes 9000.0). A blank fare is sent as 0. The date goes
                // out as an empty string while "Pickup in 1 hour" is checked; pickupTime is always
                // sent. A typed km is clamped to 25..5000 ("12" becomes 25, "7200" becomes 5000).
                // A blank km falls back to getMinimumTripKm for the two states and cities.
                Button(
                    onClick = {
                        val loadCoords = effectiveLoadCoords
                        val unloadCoords = effectiveUnloadCoords
                        if (loadCoords == null || unloadCoords == null) {
                            onShowMessage("Select both loading and unloading points to post the load.")
                            return@Button
                        }
                        val weightTonsValue = weightTonsText.toDoubleOrNull() ?: 0.0
                        val fareRupees = tripFareText.toLongOrNull() ?: 0L
                        val valCustomPostDate = if (isInOneHourSelected) "" else pickupDate
                        val fallbackKm = tripKmText.toIntOrNull()?.coerceIn(25, 5000)
                            ?: IndianTransportConstants.getMinimumTripKm(loadingState, unloadingState, loadingCity, unloadingCity)
                        onPublishLoad(
                            posterName, loadingCity, loadingDistrict, loadingState,
                            loadCoords.first, loadCoords.second,
                            unloadingCity, unloadingDistrict, unloadingState,
                            unloadCoords.first, unloadCoords.second,
                            vehicleType, feet, weightTonsValue * 1000.0, materialType, fareRupees,
                            fallbackKm, valCustomPostDate, pickupTime, contactPhone, secondaryPhone
                        ) { }
                    },
                    enabled = postEnabled && isFormValid,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).testTag("post_btn_submit_load"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = postLoadGreen, contentColor = FreightWhitePrimary, disabledContainerColor = LightBorder),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 3.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp)
                        )
                        Text(
                            when {
                                effectiveLoadCoords == null -> "Pick loading point"
                                effectiveUnloadCoords == null -> "Pick unloading point"
                                // The checks run in order, so missing points are reported before
                                // the equality check, and the busy label appears only once both
                                // points are set and differ.
                                effectiveLoadCoords == effectiveUnloadCoords -> "Loading and unloading points can't match"
                                isBusy -> "Posting..."
                                else -> "POST LOAD"
                            },
                            fontWeight = FontWeight.Black,
                            fontSize = 13.sp
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Live for 3 hrs • broadcast to all drivers",
                        color = LightTextSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Recomputed as now plus 3 hours on every recomposition. It is not tied to the
                    // pickup date or time.
                    Text(
                        text = buildString {
                            append("End ")
                            append(
                                Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 3) }
                                    .let { SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(it.time) }
                            )
                        },
                        color = LightTextSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
