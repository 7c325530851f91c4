/*
 * Builds a one-page form for posting a freight load and hands the result to one onPublishLoad
 * call. PostLoadScreen keeps each field in a remembered MutableState holder. It derives an
 * effective coordinate pair for each trip end, exact or from fallbackCoordinates, and that pair
 * drives onComputeDrivingKm and the posting checks. GPS, the one-way copy and the
 * LocationFinderSheet bottom sheet each fill the holders of one end. The private helpers take
 * those holders as parameters: resetForm writes defaults back, and others fetch GPS, apply places,
 * lay out sections and validate in submitPostLoad. onPublishLoad is handed a reset lambda, so
 * clearing the form is left to the caller.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)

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

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import com.example.data.LoadListing
import com.example.data.MapplsService
import com.example.ui.theme.emptyBoxBg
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
import com.example.ui.theme.freightWhitePrimary
import com.example.ui.theme.lightBorder
import com.example.ui.theme.lightTextPrimary
import com.example.ui.theme.lightTextSecondary
import com.example.ui.theme.textPlaceholder
import com.example.ui.theme.textTertiary
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.TimeZone
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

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

/**
 * Tons values for the one-tap chips under the weight field. A chip is drawn selected only when
 * weightTonsText equals its string exactly. Typing "9.0" or "09" therefore leaves the "9" chip
 * unselected, even though both parse to the same number.
 */
private val QUICK_WEIGHT_PRESETS = listOf("5", "9", "14", "20", "25")

/**
 * Names the trip end that a place is written to. The screen keeps it in a nullable holder: null
 * means no location sheet is open. A value opens LocationFinderSheet for that end and decides
 * which set of five holders the result fills.
 */
private enum class PickerTarget { LOADING, UNLOADING }

/**
 * Stateful entry point of the form. Places come in through the suspend callbacks and the road
 * distance through onComputeDrivingKm. The finished load leaves through onPublishLoad, whose
 * positional arguments are, in order: poster name; loading city, district, state code, latitude,
 * longitude; unloading city, district, state code, latitude, longitude; vehicle type; feet; weight
 * in tons; material; fare in rupees; trip km; pickup date; pickup time; contact phone; secondary
 * phone; and a callback that resets the form. The caller decides when, or whether, that last
 * callback runs.
 */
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
    // Needed for the permission check and for the fused location client, both of which take an
    // Android Context.
    val context = LocalContext.current
    // Coroutines from this scope are cancelled when the screen leaves composition. A
    // reverse-geocode or suggestion resolve still running at that point therefore never writes
    // into the form.
    val scope = rememberCoroutineScope()

    // remember computes these strings once, from the device clock and zone, when the screen first
    // composes. They are not refreshed while the screen stays composed, even across midnight. The
    // Today and Tomorrow chips and resetForm keep using the first day seen.
    val today = remember { SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Calendar.getInstance().time) }
    // Adding one to DAY_OF_YEAR carries into the next month or year when needed. The last day of a
    // month therefore yields the first day of the following one, in the same dd/MM/yyyy form.
    val tomorrow = remember {
        val cal = Calendar.getInstance(); cal.add(Calendar.DAY_OF_YEAR, 1)
        SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(cal.time)
    }
    // Twelve-hour clock text one hour after first composition, for example "04:30 PM" when the
    // screen opens at 3:30 PM. It seeds pickupTime and is the value resetForm writes back. After a
    // reset the time is this remembered value, not an hour from the reset.
    val inOneHour = remember {
        val cal = Calendar.getInstance(); cal.add(Calendar.HOUR_OF_DAY, 1)
        SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(cal.time)
    }

    // Null while no location sheet is showing. Setting LOADING or UNLOADING opens
    // LocationFinderSheet for that side. Dismissing the sheet, a resolved suggestion, a manual
    // fill or a GPS result from the permission path sets it back to null.
    var activePicker by remember { mutableStateOf<PickerTarget?>(null) }

    // Each field is a named MutableState plus a delegated var. The var keeps the composable code
    // short, while the holder object itself is what resetForm receives. The reset therefore writes
    // into exactly the state this screen reads and recomposes on.
    val loadingCityState = remember { mutableStateOf("") }; var loadingCity by loadingCityState
    val loadingDistrictState = remember { mutableStateOf("") }; var loadingDistrict by loadingDistrictState
    // Holds a state code rather than a name. Every check in this screen that asks whether a side
    // is known tests length == 2, so a one-letter or empty value counts as unknown.
    val loadingStateState = remember { mutableStateOf("") }; var loadingState by loadingStateState
    // Exact coordinates for the loading side. While either is null, effectiveLoadCoords falls back
    // to fallbackCoordinates on the city and state code, if those are usable.
    val loadingLatState = remember { mutableStateOf<Double?>(null) }; var loadingLat by loadingLatState
    val loadingLngState = remember { mutableStateOf<Double?>(null) }; var loadingLng by loadingLngState

    // The destination holders mirror the loading ones and follow the same rules, including the
    // two-letter state code check and the fallback coordinate path.
    val unloadingCityState = remember { mutableStateOf("") }; var unloadingCity by unloadingCityState
    val unloadingDistrictState = remember { mutableStateOf("") }; var unloadingDistrict by unloadingDistrictState
    val unloadingStateState = remember { mutableStateOf("") }; var unloadingState by unloadingStateState
    val unloadingLatState = remember { mutableStateOf<Double?>(null) }; var unloadingLat by unloadingLatState
    val unloadingLngState = remember { mutableStateOf<Double?>(null) }; var unloadingLng by unloadingLngState

    // Digits only. Either the driving-distance effect fills it with the whole number it returns,
    // or the user types up to five digits in the manual field. It is parsed and clamped only when
    // the load is published.
    val tripKmTextState = remember { mutableStateOf("") }; var tripKmText by tripKmTextState
    // Turned on by the Edit button of the distance preview. While true, the preview is hidden and
    // the editable field is shown; only resetForm turns it back off.
    val showManualKmState = remember { mutableStateOf(false) }; var showManualKm by showManualKmState

    // Vehicle cards compare their option string to this value exactly. This default therefore
    // lights a card only if BODY_TYPE_POST_OPTIONS contains the same text. resetForm restores the
    // same default.
    val vehicleTypeState = remember { mutableStateOf("Open Vehicle") }; var vehicleType by vehicleTypeState
    // The feet chips follow the same exact-text rule against TRUCK_FEET_OPTIONS, and resetForm
    // writes this value back.
    val feetState = remember { mutableStateOf("20 ft") }; var feet by feetState
    val weightTonsTextState = remember { mutableStateOf("") }; var weightTonsText by weightTonsTextState
    // Digits only, up to eight. isFormValid does not require it, and a blank fare is published as
    // 0.
    val tripFareTextState = remember { mutableStateOf("") }; var tripFareText by tripFareTextState
    // Chips compare against this text trimmed and ignoring case, and the custom field edits the
    // same value. A typed "general freight" therefore still lights the default chip.
    val materialTypeState = remember { mutableStateOf("General Freight") }; var materialType by materialTypeState
    // Shows or hides the custom material field only; hiding it keeps whatever was typed in
    // materialType.
    val showCustomMaterialState = remember { mutableStateOf(false) }; var showCustomMaterial by showCustomMaterialState

    // A dd/MM/yyyy string, set by the Today and Tomorrow chips or by the date dialog. It is sent
    // as is unless the one-hour option is checked.
    val pickupDateState = remember { mutableStateOf(today) }; var pickupDate by pickupDateState
    val pickupTimeState = remember { mutableStateOf(inOneHour) }; var pickupTime by pickupTimeState
    // Starts checked, so a form posted without touching the date sends an empty date. Choosing
    // Today, Tomorrow or a dialog date clears it. The checkbox sets it either way without changing
    // pickupDate.
    val isInOneHourSelectedState = remember { mutableStateOf(true) }; var isInOneHourSelected by isInOneHourSelectedState
    // Opens the DatePickerDialog below. Done, Cancel and an outside tap all set it back to false.
    var showLightDatePicker by remember { mutableStateOf(false) }

    // Keyed on the profile's owner name: when that name changes, the holder is recreated from it
    // and anything typed is lost. A null profile or name gives an empty field, which keeps
    // isFormValid false until it is filled. resetForm does not receive this holder.
    var posterName by remember(userProfile?.ownerName) { mutableStateOf(userProfile?.ownerName ?: "") }
    // The phone is seeded the same keyed way, so digits typed here are replaced if the profile
    // phone changes.
    var contactPhone by remember(userProfile?.phone) { mutableStateOf(userProfile?.phone ?: "") }
    // Optional second number. isFormValid does not look at it, and it is sent as typed, even when
    // blank.
    val secondaryPhoneState = remember { mutableStateOf("") }; var secondaryPhone by secondaryPhoneState

    // True from the start of a GPS lookup until its last callback runs. It disables the Use GPS
    // button and shows a spinner in it, which also stops a second lookup from starting.
    var gpsLoading by remember { mutableStateOf(false) }
    // True while a tapped suggestion is being resolved by onResolveSuggestion.
    var resolvingLocation by remember { mutableStateOf(false) }

    // Exact coordinates win. Without them, a city plus a two-letter code gives
    // fallbackCoordinates; anything less gives null, which blocks posting and leaves the distance
    // effect idle. Example: a GPS fill sets lat and lng, so the first branch uses that point. A
    // city of "Pune" with code "M" has no coordinates and a short code, so the result is null. The
    // keys cover all four inputs, so the pair is rebuilt when any of them changes.
    val effectiveLoadCoords = remember(loadingLat, loadingLng, loadingCity, loadingState) {
        when {
            // Delegated local vars cannot be smart-cast after the null checks, hence the !! on
            // values just tested.
            loadingLat != null && loadingLng != null -> loadingLat!! to loadingLng!!
            loadingCity.isNotBlank() && loadingState.length == 2 -> IndianTransportConstants.fallbackCoordinates(loadingCity, loadingState)
            else -> null
        }
    }
    // The same three-way rule applies to the destination. The two pairs feed the distance effect
    // and the posting checks together.
    val effectiveUnloadCoords = remember(unloadingLat, unloadingLng, unloadingCity, unloadingState) {
        when {
            unloadingLat != null && unloadingLng != null -> unloadingLat!! to unloadingLng!!
            unloadingCity.isNotBlank() && unloadingState.length == 2 -> IndianTransportConstants.fallbackCoordinates(unloadingCity, unloadingState)
            else -> null
        }
    }

    // Runs again whenever either pair changes, cancelling a computation still in flight. With both
    // pairs known, the result overwrites tripKmText, including a value the user typed in the
    // manual field. If a pair turns null nothing is written, so the previous km text stays on
    // screen.
    LaunchedEffect(effectiveLoadCoords, effectiveUnloadCoords) {
        if (effectiveLoadCoords != null && effectiveUnloadCoords != null) {
            // A suspend call whose Int result becomes the preview text, for example 148 becomes
            // "148".
            val km = onComputeDrivingKm(
                effectiveLoadCoords.first, effectiveLoadCoords.second,
                effectiveUnloadCoords.first, effectiveUnloadCoords.second
            )
            tripKmText = km.toString()
        }
    }

    // Receives the answer to the request made by Use GPS when fine access was not already granted.
    // Any granted entry, fine or coarse, is enough to read the last known location.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { given ->
        if (given.values.any { it }) {
            // Set before the asynchronous Task call. Every exit below, whether success, null
            // location or failure, clears it again.
            gpsLoading = true
            // lastLocation returns a cached position and can complete with null when the device
            // has none, which the null branch below handles.
            val fused = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context)
            fused.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    // Reverse geocoding is a suspend call, so it is launched on the screen scope
                    // from inside the Task success listener.
                    scope.launch {
                        val rev = onReverseGeocode(location.latitude, location.longitude)
                        gpsLoading = false
                        // On success, the raw GPS point becomes the exact loading coordinate and
                        // any open location sheet is closed. On a null result the form stays as it
                        // was and a message explains it.
                        if (rev != null) {
                            loadingCity = rev.city; loadingDistrict = rev.district; loadingState = rev.stateCode
                            loadingLat = location.latitude; loadingLng = location.longitude
                            activePicker = null
                        } else {
                            onShowMessage("GPS matched but location could not be resolved. Try selecting a city instead.")
                        }
                    }
                } else {
                    // No cached position: the spinner is cleared and the same message as the
                    // failure path is shown.
                    gpsLoading = false
                    onShowMessage("GPS matched but location could not be resolved. Try selecting a city instead.")
                }
            }.addOnFailureListener {
                gpsLoading = false
                onShowMessage("GPS matched but location could not be resolved. Try selecting a city instead.")
            }
        } else {
            // Both permissions were refused. The manual route through the location sheet still
            // works without them.
            onShowMessage("Location access denied. You can pick the city manually below.")
        }
    }

    // Local aliases for the theme colours used throughout the form.
    val postLoadGreen = FreightGreen
    val softGreen = FreightGreenSoft

    // The picker state is created inside this branch, so it is dropped when the dialog closes.
    // Each opening starts with the current time selected rather than the last pick.
    if (showLightDatePicker) {
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = System.currentTimeMillis())
        val lightColors = DatePickerDefaults.colors(
            containerColor = FreightWhitePrimary
        )
        // Tapping outside or Cancel only closes the dialog; neither touches pickupDate or the
        // one-hour flag.
        DatePickerDialog(
            onDismissRequest = { showLightDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    val selectedMillis = datePickerState.selectedDateMillis
                    if (selectedMillis != null) {
                        // Done with no selection simply closes the dialog. Picking a date clears
                        // isInOneHourSelected, as the Today and Tomorrow chips do, so it is published.
                        // The picker reports the selected day as UTC midnight, so it is formatted
                        // in UTC; the device zone would give the previous day west of UTC.
                        pickupDate = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(java.util.Date(selectedMillis))
                        isInOneHourSelected = false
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

    // Copied into a local val so the code below can treat it as non-null; the delegated
    // activePicker cannot be smart-cast.
    val picker = activePicker
    if (picker != null) {
        // The sheet's manual fields start from the values of the side it was opened for.
        val city = if (picker == PickerTarget.LOADING) loadingCity else unloadingCity
        val district = if (picker == PickerTarget.LOADING) loadingDistrict else unloadingDistrict
        val stateCode = if (picker == PickerTarget.LOADING) loadingState else unloadingState
        // The callbacks below capture picker. Results therefore land on the side the sheet was
        // opened for, even if activePicker changes while a resolve is running.
        LocationFinderSheet(
            target = picker,
            isMapplsConfigured = isMapplsConfigured,
            currentCity = city, currentDistrict = district, currentState = stateCode,
            onDismiss = { activePicker = null },
            onAutosuggest = onAutosuggest,
            onResolve = { suggestion ->
                scope.launch {
                    // resolvingLocation brackets the suspend resolve. A null result leaves both
                    // sides unchanged and the sheet open, so another suggestion can be tried.
                    resolvingLocation = true
                    val resolved = onResolveSuggestion(suggestion)
                    resolvingLocation = false
                    if (resolved != null) {
                        // Writes all five values of one side together, so names and coordinates
                        // come from the same resolved place.
                        if (picker == PickerTarget.LOADING) {
                            loadingCity = resolved.city; loadingDistrict = resolved.district; loadingState = resolved.stateCode
                            loadingLat = resolved.lat; loadingLng = resolved.lng
                        } else {
                            unloadingCity = resolved.city; unloadingDistrict = resolved.district; unloadingState = resolved.stateCode
                            unloadingLat = resolved.lat; unloadingLng = resolved.lng
                        }
                        // Closing the sheet only after a successful write keeps it open when the
                        // resolve returns null.
                        activePicker = null
                    }
                }
            },
            onFill = { manualCity, manualDistrict, manualState ->
                val cleanState = IndianTransportConstants.toStateCode(manualState)
                val coords = IndianTransportConstants.fallbackCoordinates(manualCity, cleanState)
                if (picker == PickerTarget.LOADING) {
                    // Manual text is trimmed, and a blank district falls back to the city: a city
                    // typed as " Hosur " with no district stores "Hosur" for both. toStateCode
                    // normalises the state text first. The coordinates come from
                    // fallbackCoordinates, so a manual fill leaves the exact coordinates equal to
                    // the fallback pair.
                    loadingCity = manualCity.trim()
                    loadingDistrict = manualDistrict.trim().ifBlank { manualCity.trim() }
                    loadingState = cleanState
                    loadingLat = coords.first; loadingLng = coords.second
                } else {
                    unloadingCity = manualCity.trim()
                    unloadingDistrict = manualDistrict.trim().ifBlank { manualCity.trim() }
                    unloadingState = cleanState
                    unloadingLat = coords.first; unloadingLng = coords.second
                }
                activePicker = null
            }
        )
    }

    // Enables POST LOAD together with postEnabled. Both sides need a city and a two-letter code,
    // the weight must parse, and material, poster name and contact must not be blank. Fare, km,
    // date and the secondary phone are not checked. Example: weight "9." parses to 9.0 and passes,
    // while "." does not.
    val isFormValid = loadingCity.isNotBlank() && loadingState.length == 2 &&
            unloadingCity.isNotBlank() && unloadingState.length == 2 &&
            weightTonsText.isNotBlank() && weightTonsText.toDoubleOrNull() != null &&
            materialType.isNotBlank() && posterName.isNotBlank() && contactPhone.isNotBlank()

    // imePadding lifts the whole column above the keyboard, so the sticky bar at the bottom stays
    // visible while typing.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FreightOffWhite)
            .imePadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // Fixed header above the scrolling cards, carrying the title and the one-hour note.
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
                // Takes the row width left over after the trailing badge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        strings.postLoadTitle,
                        color = LightTextPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Quick 1-page form • Live in market for 1 hour",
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

        // weight(1f) gives the cards all the height between the header and the bottom bar, so only
        // this middle part scrolls. widthIn caps the cards at 600dp on wide screens before
        // fillMaxWidth applies.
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
            // Card 1 holds the two trip ends, GPS, the one-way shortcut and either the distance
            // preview or the manual km field.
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
                        // Only the fine permission is checked here. When it is granted, the last
                        // known location is read directly; otherwise both permissions are
                        // requested and the launcher above handles the rest. This path leaves
                        // activePicker alone and shows its own message for each failure.
                        TextButton(
                            onClick = {
                                val hasGpsFine = androidx.core.content.ContextCompat.checkSelfPermission(
                                    context,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION
                                ) == android.content.pm.PackageManager.PERMISSION_GRANTED

                                if (hasGpsFine) {
                                    // Cleared on every path below, so the button enables again
                                    // even when no location comes back.
                                    gpsLoading = true
                                    val fused = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context)
                                    fused.lastLocation.addOnSuccessListener { location ->
                                        if (location != null) {
                                            scope.launch {
                                                val rev = onReverseGeocode(location.latitude, location.longitude)
                                                gpsLoading = false
                                                if (rev != null) {
                                                    loadingCity = rev.city; loadingDistrict = rev.district; loadingState = rev.stateCode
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
                            // A spinner shows beside the label while a lookup runs; the button is
                            // disabled at the same time.
                            if (gpsLoading) {
                                CircularProgressIndicator(strokeWidth = 1.5.dp, color = postLoadGreen, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                            }
                            Text("Use GPS", color = postLoadGreen, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                        }
                    }
                    // With a two-letter code, the value reads as the city followed by
                    // stateFullName of the code, e.g. "Pune, " plus stateFullName("MH"). With a
                    // city but no valid code only the city shows; otherwise the hint shows.
                    SimpleFilledInputCapsule(
                        label = strings.loadingPoint,
                        value = when {
                            loadingCity.isNotBlank() && loadingState.length == 2 -> "${loadingCity}, ${IndianTransportConstants.stateFullName(loadingState)}"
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
                        // coordinates as well, so both effective points become equal, the
                        // button label reports the match and the button is disabled.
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
                    // Same display rules as the loading field, with the blue accent for the
                    // destination.
                    SimpleFilledInputCapsule(
                        label = strings.unloadingPoint,
                        value = when {
                            unloadingCity.isNotBlank() && unloadingState.length == 2 -> "${unloadingCity}, ${IndianTransportConstants.stateFullName(unloadingState)}"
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
                        // Shown only once a km value exists and the manual field is closed. An
                        // empty tripKmText, as after a reset, hides it.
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
                                // Switches to the editable field for the rest of this form; the
                                // preview does not come back until resetForm.
                                TextButton(
                                    onClick = { showManualKm = true },
                                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                                    modifier = Modifier.height(26.dp)
                                ) { Text("Edit", color = postLoadGreen, fontWeight = FontWeight.Bold, fontSize = 11.sp) }
                            }
                        }
                    }
                    if (showManualKm) {
                        // Digits only, at most five, so pasting "1,250 km" leaves "1250". The
                        // value is clamped to 25..5000 at publish time. The distance effect still
                        // overwrites it whenever either point changes.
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

            // Card 2 holds the body type, length in feet, weight, fare and material.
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
                        // One card per body type option. Selection is exact string equality with
                        // vehicleType, and a tap writes the option text.
                        IndianTransportConstants.BODY_TYPE_POST_OPTIONS.forEach { opt ->
                            val sel = (vehicleType == opt)
                            // The two container labels get their own colours and icon. Every other
                            // option text in BODY_TYPE_POST_OPTIONS takes the open-vehicle colours
                            // and truck icon.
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
                            // The test tag replaces spaces and slashes with underscores, so "A/C
                            // Container" becomes "post_vehicle_card_A_C_Container". When selected,
                            // the border thickens to 2dp and takes the option colour.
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
                    // FlowRow wraps the feet chips onto new lines when they do not fit the width.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        IndianTransportConstants.TRUCK_FEET_OPTIONS.forEach { ftLabel ->
                            val sel = (feet == ftLabel)
                            // Tags replace spaces, so "20 ft" is tagged "post_feet_chip_20_ft".
                            // Tapping a chip writes its exact label into feet.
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
                    // Weight and fare share the row equally through weight(1f) on each field.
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
                        // Digits only, at most eight, so the largest fare is 99999999, well within
                        // the Long it is parsed into. The rupee sign is only a visual prefix.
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
                    // Preset chips; tapping one replaces the typed weight with the preset text.
                    LazyRow(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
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
                    // Header row for the material chips, with the toggle for the custom field on
                    // the right.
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
                        // Toggles the custom field; the label reads Done while the field is open.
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
                        // A chip is selected when materialType matches its text trimmed and
                        // ignoring case. Tapping it replaces any custom text with the chip's
                        // label.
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
                    // The custom field edits materialType directly, capped at 120 characters.
                    // Clearing it to blank keeps isFormValid false.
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

            // Card 3 holds the pickup date, the one-hour option and the poster's contact fields.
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
                        // Selected only when the date equals today's string and the one-hour
                        // option is off. Checking the box therefore unhighlights both date chips.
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
                        // Never drawn as selected. Its label shows the chosen date only when it is
                        // neither today nor tomorrow and the one-hour option is off. Picking
                        // today's date in the dialog therefore lights the Today chip instead.
                        FilterChip(
                            selected = false, onClick = { showLightDatePicker = true },
                            label = { Text(if (!isInOneHourSelected && pickupDate != today && pickupDate != tomorrow) pickupDate else "Pick date") },
                            modifier = Modifier.testTag("post_date_other"), shape = RoundedCornerShape(12.dp),
                            colors = FilterChipDefaults.filterChipColors(labelColor = LightTextSecondary)
                        )
                    }
                    Spacer(modifier = Modifier.height(2.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Toggling the box does not change pickupDate; while it is checked, the
                        // date is sent as an empty string. Unchecking brings back the chip
                        // highlight for whatever date was last chosen.
                        Checkbox(
                            checked = isInOneHourSelected,
                            onCheckedChange = { checked -> isInOneHourSelected = checked },
                            colors = CheckboxDefaults.colors(checkedColor = FreightGreen, uncheckedColor = LightTextSecondary, checkmarkColor = FreightWhitePrimary), modifier = Modifier.size(18.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Pickup in 1 hour", color = LightTextPrimary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // Free text with no length limit; only blankness is checked.
                    OutlinedTextField(
                        value = posterName, onValueChange = { posterName = it },
                        label = { Text("Poster name", fontSize = 11.sp) }, modifier = Modifier.fillMaxWidth().testTag("post_poster_name"),
                        colors = freightTextFieldColors(postLoadGreen), shape = RoundedCornerShape(12.dp), singleLine = true
                    )
                    // Digits only, at most fifteen. isFormValid only asks that it is not blank, so
                    // a single digit is enough to enable posting.
                    OutlinedTextField(
                        value = contactPhone, onValueChange = { contactPhone = it.filter { c -> c.isDigit() }.take(15) },
                        label = { Text("Contact", fontSize = 11.sp) }, modifier = Modifier.fillMaxWidth().testTag("post_contact_phone"),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                        shape = RoundedCornerShape(12.dp), singleLine = true, colors = freightTextFieldColors(postLoadGreen)
                    )
                    // Same digit filter and limit as the contact field. Unlike the two fields
                    // above, resetForm sets it back to blank.
                    OutlinedTextField(
                        value = secondaryPhone, onValueChange = { secondaryPhone = it.filter { c -> c.isDigit() }.take(15) },
                        label = { Text("Alternative contact (optional)", fontSize = 11.sp) }, modifier = Modifier.fillMaxWidth().testTag("post_secondary_phone"),
                        shape = RoundedCornerShape(12.dp), singleLine = true, colors = freightTextFieldColors(postLoadGreen)
                    )
                }
            }
            // Bottom space so the last card does not sit flush against the bar.
            Spacer(modifier = Modifier.height(6.dp))
        }

        // ── Sticky CTA bar ───────────────────────────
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = FreightWhitePrimary,
            shadowElevation = 8.dp,
            border = BorderStroke(1.dp, LightBorder)
        ) {
            // The bottom bar stays outside the scrolling column, so the button and the end-time
            // line are always on screen.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Not busy and both effective points known and different. The button additionally
                // requires isFormValid.
                val postEnabled = !isBusy && effectiveLoadCoords != null && effectiveUnloadCoords != null &&
                    effectiveLoadCoords != effectiveUnloadCoords
                // A blank or unparseable weight is sent as 0.0 tons. A blank fare is sent as 0. The date goes
                // out as an empty string while "Pickup in 1 hour" is checked; pickupTime is always
                // sent. A typed km is clamped to 25..5000 ("12" becomes 25, "7200" becomes 5000).
                // A blank km falls back to getMinimumTripKm for the two states and cities.
                Button(
                    onClick = {
                        val loadCoords = effectiveLoadCoords
                        val unloadCoords = effectiveUnloadCoords
                        if (loadCoords == null || unloadCoords == null) {
                            // The enabled state already excludes this case, so this guard mainly
                            // yields non-null local copies for the call below.
                            onShowMessage("Select both loading and unloading points to post the load.")
                            return@Button
                        }
                        val weightTonsValue = weightTonsText.toDoubleOrNull() ?: 0.0
                        val fareRupees = tripFareText.toLongOrNull() ?: 0L
                        val publishedPickupDate = if (isInOneHourSelected) "" else pickupDate
                        val tripKm = tripKmText.toIntOrNull()?.coerceIn(25, 5000)
                            ?: IndianTransportConstants.getMinimumTripKm(loadingState, unloadingState, loadingCity, unloadingCity)
                        onPublishLoad(
                            posterName, loadingCity, loadingDistrict, loadingState,
                            loadCoords.first, loadCoords.second,
                            unloadingCity, unloadingDistrict, unloadingState,
                            unloadCoords.first, unloadCoords.second,
                            vehicleType, feet, weightTonsValue, materialType, fareRupees,
                            tripKm, publishedPickupDate, pickupTime, contactPhone, secondaryPhone
                        ) {
                            // Called by the publisher once the load is stored.
                            resetForm(
                                today, inOneHour, loadingCityState, loadingDistrictState, loadingStateState, loadingLatState, loadingLngState,
                                unloadingCityState, unloadingDistrictState, unloadingStateState, unloadingLatState, unloadingLngState,
                                tripKmTextState, showManualKmState, vehicleTypeState, feetState, weightTonsTextState, tripFareTextState,
                                materialTypeState, showCustomMaterialState, pickupDateState, pickupTimeState, isInOneHourSelectedState, secondaryPhoneState
                            )
                        }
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
                        // Checked in this order: no loading point, no unloading point, equal
                        // points, busy, else POST LOAD. The label does not reflect isFormValid:
                        // with both points set but a blank weight, it reads POST LOAD while the
                        // button stays disabled.
                        Text(
                            when {
                                effectiveLoadCoords == null -> "Pick loading point"
                                effectiveUnloadCoords == null -> "Pick unloading point"
                                // Pair equality compares both doubles. Two manual fills for the
                                // same city and code produce equal fallback pairs and land here.
                                effectiveLoadCoords == effectiveUnloadCoords -> "Loading and unloading points can't match"
                                isBusy -> "Posting..."
                                else -> "POST LOAD"
                            },
                            fontWeight = FontWeight.Black,
                            fontSize = 13.sp
                        )
                    }
                }
                // Footer line under the button, with the broadcast note on the left and the end
                // time on the right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Live for 1 hr • broadcast to all drivers",
                        color = LightTextSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Recomputed as now plus 1 hour on every recomposition. It is not tied to the
                    // pickup date or time.
                    Text(
                        text = buildString {
                            append("End ")
                            append(
                                Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }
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

/**
 * A tappable field for a chosen place. Once a value is set the label floats above it in the accent
 * colour; otherwise the label and the hint show. The trailing search button opens the same finder.
 */
@Composable
private fun SimpleFilledInputCapsule(
    label: String,
    value: String,
    hint: String,
    isFloatingLabelActive: Boolean,
    accent: Color,
    onClick: () -> Unit,
    testTagValue: String,
    testTagOpenFinder: String
) {
    // The whole surface and the trailing icon button both call onClick, so either opens the same
    // finder. Once a value is set, the border thickens to 1.5dp in the accent colour.
    Surface(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = onClick).testTag(testTagValue),
        shape = RoundedCornerShape(14.dp),
        color = FreightOffWhite,
        border = BorderStroke(if (isFloatingLabelActive) 1.5.dp else 1.dp, if (isFloatingLabelActive) accent else LightBorder)
    ) {
        Row(modifier = Modifier.padding(start = 14.dp, end = 4.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // When isFloatingLabelActive is true, the label shrinks from 12sp to 10sp and
                // takes the accent colour.
                Text(label, color = if (isFloatingLabelActive) accent else LightTextPrimary, fontSize = if (isFloatingLabelActive) 10.sp else 12.sp, fontWeight = FontWeight.Bold)
                // A blank value shows the hint in the secondary colour. Otherwise the value shows
                // on one line, cut with an ellipsis.
                Text(
                    value.ifBlank { hint },
                    color = if (value.isBlank()) LightTextSecondary else LightTextPrimary,
                    fontSize = if (value.isBlank()) 12.sp else 14.sp,
                    fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // contentDescription reuses the field label, so accessibility services can name which
            // finder the button opens.
            IconButton(onClick = onClick, modifier = Modifier.testTag(testTagOpenFinder)) {
                Icon(Icons.Default.Search, contentDescription = label, tint = accent)
            }
        }
    }
}

// The form's outlined-field colours, with the given accent on focus.
@Composable
private fun freightTextFieldColors(accent: Color): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = FreightOffWhite,
    unfocusedContainerColor = FreightOffWhite,
    focusedBorderColor = accent,
    unfocusedBorderColor = LightBorder,
    focusedLabelColor = accent,
    cursorColor = accent
)

// Paired getter and setter helpers for the screen's form state, plus a reset routine that
// writes the default values back into that state.

private fun getActivePicker(activePicker: MutableState<PickerTarget>): PickerTarget = activePicker.value
/**
 * Each helper reads or writes value on the holder it is given; the helpers hold no state of their
 * own.
 */
private fun setActivePicker(activePicker: MutableState<PickerTarget>, value: PickerTarget) { activePicker.value = value }
private fun getLoadingCity(loadingCity: MutableState<String>): String = loadingCity.value
private fun setLoadingCity(loadingCity: MutableState<String>, value: String) { loadingCity.value = value }
private fun getLoadingDistrict(loadingDistrict: MutableState<String>): String = loadingDistrict.value
private fun setLoadingDistrict(loadingDistrict: MutableState<String>, value: String) { loadingDistrict.value = value }
private fun getLoadingState(loadingState: MutableState<String>): String = loadingState.value
private fun setLoadingState(loadingState: MutableState<String>, value: String) { loadingState.value = value }
/**
 * The coordinate setters accept null. Writing null to both values of a side returns that side to
 * the fallback-coordinate path.
 */
private fun getLoadingLat(loadingLat: MutableState<Double?>): Double? = loadingLat.value
private fun setLoadingLat(loadingLat: MutableState<Double?>, value: Double?) { loadingLat.value = value }
private fun getLoadingLng(loadingLng: MutableState<Double?>): Double? = loadingLng.value
private fun setLoadingLng(loadingLng: MutableState<Double?>, value: Double?) { loadingLng.value = value }

private fun getUnloadingCity(unloadingCity: MutableState<String>): String = unloadingCity.value
private fun setUnloadingCity(unloadingCity: MutableState<String>, value: String) { unloadingCity.value = value }
private fun getUnloadingDistrict(unloadingDistrict: MutableState<String>): String = unloadingDistrict.value
private fun setUnloadingDistrict(unloadingDistrict: MutableState<String>, value: String) { unloadingDistrict.value = value }
private fun getUnloadingState(unloadingState: MutableState<String>): String = unloadingState.value
private fun setUnloadingState(unloadingState: MutableState<String>, value: String) { unloadingState.value = value }
private fun getUnloadingLat(unloadingLat: MutableState<Double?>): Double? = unloadingLat.value
private fun setUnloadingLat(unloadingLat: MutableState<Double?>, value: Double?) { unloadingLat.value = value }
private fun getUnloadingLng(unloadingLng: MutableState<Double?>): Double? = unloadingLng.value
private fun setUnloadingLng(unloadingLng: MutableState<Double?>, value: Double?) { unloadingLng.value = value }

private fun getTripKmText(tripKmText: MutableState<String>): String = tripKmText.value
private fun setTripKmText(tripKmText: MutableState<String>, value: String) { tripKmText.value = value }
private fun getShowManualKm(showManualKm: MutableState<Boolean>): Boolean = showManualKm.value
private fun setShowManualKm(showManualKm: MutableState<Boolean>, value: Boolean) { showManualKm.value = value }

private fun getVehicleType(vehicleType: MutableState<String>): String = vehicleType.value
private fun setVehicleType(vehicleType: MutableState<String>, value: String) { vehicleType.value = value }
private fun getFeet(feet: MutableState<String>): String = feet.value
private fun setFeet(feet: MutableState<String>, value: String) { feet.value = value }
private fun getWeightTonsText(weightTonsText: MutableState<String>): String = weightTonsText.value
private fun setWeightTonsText(weightTonsText: MutableState<String>, value: String) { weightTonsText.value = value }
private fun getTripFareText(tripFareText: MutableState<String>): String = tripFareText.value
private fun setTripFareText(tripFareText: MutableState<String>, value: String) { tripFareText.value = value }

private fun getMaterialType(materialType: MutableState<String>): String = materialType.value
private fun setMaterialType(materialType: MutableState<String>, value: String) { materialType.value = value }
private fun getShowCustomMaterial(showCustomMaterial: MutableState<Boolean>): Boolean = showCustomMaterial.value
private fun setShowCustomMaterial(showCustomMaterial: MutableState<Boolean>, value: Boolean) { showCustomMaterial.value = value }

private fun getPickupDate(pickupDate: MutableState<String>): String = pickupDate.value
private fun setPickupDate(pickupDate: MutableState<String>, value: String) { pickupDate.value = value }
private fun getPickupTime(pickupTime: MutableState<String>): String = pickupTime.value
private fun setPickupTime(pickupTime: MutableState<String>, value: String) { pickupTime.value = value }
private fun getIsInOneHourSelected(isInOneHourSelected: MutableState<Boolean>): Boolean = isInOneHourSelected.value
private fun setIsInOneHourSelected(isInOneHourSelected: MutableState<Boolean>, value: Boolean) { isInOneHourSelected.value = value }
/**
 * Used by the date buttons below to open and close the date dialog.
 */
private fun getShowLightDatePicker(showLightDatePicker: MutableState<Boolean>): Boolean = showLightDatePicker.value
private fun setShowLightDatePicker(showLightDatePicker: MutableState<Boolean>, value: Boolean) { showLightDatePicker.value = value }

private fun getPosterName(posterName: MutableState<String>): String = posterName.value
private fun setPosterName(posterName: MutableState<String>, value: String) { posterName.value = value }
private fun getContactPhone(contactPhone: MutableState<String>): String = contactPhone.value
private fun setContactPhone(contactPhone: MutableState<String>, value: String) { contactPhone.value = value }
private fun getSecondaryPhone(secondaryPhone: MutableState<String>): String = secondaryPhone.value
private fun setSecondaryPhone(secondaryPhone: MutableState<String>, value: String) { secondaryPhone.value = value }
private fun getGpsLoading(gpsLoading: MutableState<Boolean>): Boolean = gpsLoading.value
private fun setGpsLoading(gpsLoading: MutableState<Boolean>, value: Boolean) { gpsLoading.value = value }
private fun getResolvingLocation(resolvingLocation: MutableState<Boolean>): Boolean = resolvingLocation.value
private fun setResolvingLocation(resolvingLocation: MutableState<Boolean>, value: Boolean) { resolvingLocation.value = value }

/**
 * Writes the defaults back into the holders it receives. Both sides get empty text and null
 * coordinates, the km text is cleared and the manual field hidden. Vehicle, feet and material
 * return to their starting values, and weight, fare and secondary phone become blank. The date
 * becomes todayStr, the time oneHourLaterStr, and the one-hour option is checked. With the
 * coordinates cleared, both effective pairs become null and the button label returns to "Pick
 * loading point".
 */
private fun resetForm(
    todayStr: String,
    oneHourLaterStr: String,
    loadingCity: MutableState<String>,
    loadingDistrict: MutableState<String>,
    loadingState: MutableState<String>,
    loadingLat: MutableState<Double?>,
    loadingLng: MutableState<Double?>,
    unloadingCity: MutableState<String>,
    unloadingDistrict: MutableState<String>,
    unloadingState: MutableState<String>,
    unloadingLat: MutableState<Double?>,
    unloadingLng: MutableState<Double?>,
    tripKmText: MutableState<String>,
    showManualKm: MutableState<Boolean>,
    vehicleType: MutableState<String>,
    feet: MutableState<String>,
    weightTonsText: MutableState<String>,
    tripFareText: MutableState<String>,
    materialType: MutableState<String>,
    showCustomMaterial: MutableState<Boolean>,
    pickupDate: MutableState<String>,
    pickupTime: MutableState<String>,
    isInOneHourSelected: MutableState<Boolean>,
    secondaryPhone: MutableState<String>
) {
    setLoadingCity(loadingCity, "")
    setLoadingDistrict(loadingDistrict, "")
    setLoadingState(loadingState, "")
    setLoadingLat(loadingLat, null)
    setLoadingLng(loadingLng, null)

    setUnloadingCity(unloadingCity, "")
    setUnloadingDistrict(unloadingDistrict, "")
    setUnloadingState(unloadingState, "")
    setUnloadingLat(unloadingLat, null)
    setUnloadingLng(unloadingLng, null)

    // Cleared explicitly because the distance effect writes nothing when the pairs become null.
    setTripKmText(tripKmText, "")
    setShowManualKm(showManualKm, false)
    setVehicleType(vehicleType, "Open Vehicle")
    setFeet(feet, "20 ft")
    setWeightTonsText(weightTonsText, "")
    setTripFareText(tripFareText, "")
    setMaterialType(materialType, "General Freight")
    setShowCustomMaterial(showCustomMaterial, false)

    // todayStr and oneHourLaterStr are whatever the caller passed; the screen passes its strings
    // remembered from first composition.
    setPickupDate(pickupDate, todayStr)
    setPickupTime(pickupTime, oneHourLaterStr)
    setIsInOneHourSelected(isInOneHourSelected, true)
    setSecondaryPhone(secondaryPhone, "")
    // posterName and contactPhone are left as they are
}

// Location permission result: either fine or coarse access is enough to fetch the GPS position.
private fun onPermissionsResult(
    onShowMessage: (String) -> Unit,
    scope: CoroutineScope,
    context: Context,
    onReverseGeocode: suspend (Double, Double) -> ReverseGeocodeResult?,
    gpsLoading: MutableState<Boolean>,
    loadingCity: MutableState<String>,
    loadingDistrict: MutableState<String>,
    loadingState: MutableState<String>,
    loadingLat: MutableState<Double?>,
    loadingLng: MutableState<Double?>,
    activePicker: MutableState<PickerTarget?>,
): (Map<String, Boolean>) -> Unit = { perms: Map<String, Boolean> ->
    val granted = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        perms[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (granted) {
        // A key absent from the map reads as null and counts as refused. A result granting only
        // coarse access still starts the fetch.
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
        // Neither permission was granted, so the user is pointed to the manual search instead.
        onShowMessage("Location permission denied. Search or pick loading city.")
    }
}

/**
 * Checks fine and coarse access separately, and either one goes straight to
 * fetchGpsAndReverseGeocode. Otherwise both are requested through locationPermissionLauncher, and
 * its result callback decides what happens next.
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
    loadingState: MutableState<String>,
    loadingLat: MutableState<Double?>,
    loadingLng: MutableState<Double?>,
    activePicker: MutableState<PickerTarget?>,
) {
    // Only PERMISSION_GRANTED counts; any other result from checkSelfPermission is treated as not
    // granted.
    val fineGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    val coarseGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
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
        // Requests both at once, so the user can grant approximate access alone and still pass the
        // either-one check.
        locationPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ),
        )
    }
}
/**
 * remember keyed on datePickerState builds the click lambda once per picker state. The pickupDate
 * and showLightDatePicker holders it writes are the ones passed in when that state was first seen.
 * It leaves isInOneHourSelected untouched.
 */
@Composable
private fun confirmDateButton(
    datePickerState: DatePickerState,
    pickupDate: MutableState<String>,
    showLightDatePicker: MutableState<Boolean>,
) {
    TextButton(onClick = remember(datePickerState) {
        {
            // A null selection skips the date write; the dialog is closed either way.
            datePickerState.selectedDateMillis?.let { millis ->
                // The picker reports the selected day as UTC midnight.
                val fmt = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                // DateFormat.format accepts a Long as epoch millis, so no Date wrapper is needed
                // here.
                setPickupDate(pickupDate, fmt.format(millis))
            }
            setShowLightDatePicker(showLightDatePicker, false)
        }
    }) { Text("OK") }
}

/**
 * remember with no key keeps the first holder for as long as this call stays composed.
 */
@Composable
private fun dismissDateButton(showLightDatePicker: MutableState<Boolean>) {
    TextButton(onClick = remember { { setShowLightDatePicker(showLightDatePicker, false) } }) {
        Text("Cancel")
    }
}

/**
 * The ColumnScope receiver matches the content slot of DatePickerDialog. The selected day and
 * today's marker use the blue accent on the white container.
 */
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
 * Binds the target side and all holders into a one-argument handler, so a list can call it with
 * just the tapped suggestion; applySelectedPlace does the work. Its resolver returns a non-null
 * place, unlike the screen's own onResolveSuggestion.
 */
private fun onSuggestionSelected(
    target: PickerTarget,
    scope: CoroutineScope,
    activePicker: MutableState<PickerTarget?>,
    onResolveSuggestion: suspend (PlaceSuggestion) -> PlaceSuggestion,
    resolvingLocation: MutableState<Boolean>,
    loadingCity: MutableState<String>,
    loadingDistrict: MutableState<String>,
    loadingState: MutableState<String>,
    loadingLat: MutableState<Double?>,
    loadingLng: MutableState<Double?>,
    unloadingCity: MutableState<String>,
    unloadingDistrict: MutableState<String>,
    unloadingState: MutableState<String>,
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

// Route section of the post-load card: origin/destination pickers, GPS lookup, quick cities and trip distance.
@Composable
private fun ColumnScope.PostLoadCardContent(
    strings: AppStrings, scope: CoroutineScope, context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onReverseGeocode: suspend (Double, Double) -> ReverseGeocodeResult?, onResolveSuggestion: suspend (String) -> PlaceSuggestion?, onShowMessage: (String) -> Unit,
    loadingCityState: MutableState<String>, loadingDistrictState: MutableState<String>, loadingStateState: MutableState<String>,
    loadingLatState: MutableState<Double?>, loadingLngState: MutableState<Double?>, unloadingCityState: MutableState<String>,
    unloadingDistrictState: MutableState<String>, unloadingStateState: MutableState<String>, unloadingLatState: MutableState<Double?>,
    unloadingLngState: MutableState<Double?>, tripKmTextState: MutableState<String>, showManualKmState: MutableState<Boolean>,
    activePickerState: MutableState<PickerTarget?>, gpsLoadingState: MutableState<Boolean>, resolvingLocationState: MutableState<Boolean>
) {
    // Delegated reads subscribe this composable to these holders; the writes below go through
    // value on the holders.
    val loadingCity by loadingCityState; val unloadingCity by unloadingCityState
    val tripKmText by tripKmTextState; val showManualKm by showManualKmState
    val gpsLoading by gpsLoadingState; val resolvingLocation by resolvingLocationState

    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("1. Route (From \u2192 To)", color = lightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The swap button appears once either side has a city, so a single filled side can
                // be moved to the other end.
                if (loadingCity.isNotBlank() || unloadingCity.isNotBlank()) {
                    // Swaps origin and destination
                    Surface(modifier = Modifier.clickable {
                        // All five values of each side move together through temporaries, so a
                        // side never ends up with one place's name and another's coordinates. A
                        // Pune to Surat route becomes Surat to Pune, with their coordinates
                        // swapped as well.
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
                // The click is disabled while a lookup runs. requestGps checks the permissions
                // and, with either granted, starts the fetch that fills the loading side.
                Surface(modifier = Modifier.clickable(enabled = !gpsLoading) { requestGps(context, locationPermissionLauncher, scope, onReverseGeocode, onShowMessage, gpsLoadingState, loadingCityState, loadingDistrictState, loadingStateState, loadingLatState, loadingLngState, activePickerState) }.testTag("use_gps_button"), shape = RoundedCornerShape(16.dp), color = freightBlueContainer, border = BorderStroke(1.dp, freightBlueBadge)) {
                    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // While loading, the spinner and the detecting text replace the GPS icon
                        // and the button text.
                        if (gpsLoading) { CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = freightBlue); Spacer(Modifier.width(6.dp)); Text(strings.detectingLocation, color = freightBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                        else { Icon(Icons.Default.GpsFixed, contentDescription = null, modifier = Modifier.size(14.dp), tint = freightBlue); Spacer(Modifier.width(4.dp)); Text(strings.useGpsButton, color = freightBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
        // The clear action is passed only while the side has a city, and it wipes all five values.
        // The loading side uses the green accent colours and the unloading side the red ones.
        RouteEndpointButton("Loading From (Origin)", "Tap to search city, hub, or industrial area...", loadingCity, loadingDistrictState.value, loadingStateState.value, freightGreenAccent, freightGreenSoft, freightGreenText, "post_loading_search", { activePickerState.value = PickerTarget.LOADING }, if (loadingCity.isNotBlank()) ({ loadingCityState.value = ""; loadingDistrictState.value = ""; loadingStateState.value = ""; loadingLatState.value = null; loadingLngState.value = null }) else null)
        RouteEndpointButton("Unloading To (Destination)", "Tap to search destination city or hub...", unloadingCity, unloadingDistrictState.value, unloadingStateState.value, freightRed, freightRedSoft, freightRedText, "post_unloading_search", { activePickerState.value = PickerTarget.UNLOADING }, if (unloadingCity.isNotBlank()) ({ unloadingCityState.value = ""; unloadingDistrictState.value = ""; unloadingStateState.value = ""; unloadingLatState.value = null; unloadingLngState.value = null }) else null)

        // Quick city chips
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the first eight quick names are offered here, from Bengaluru to Kolkata. A chip
            // fills the loading side while it is blank and the unloading side otherwise. With both
            // sides filled, each tap replaces the destination.
            items(QUICK_CITY_NAMES.take(8)) { city ->
                AssistChip(onClick = {
                    val target = if (loadingCity.isBlank()) PickerTarget.LOADING else PickerTarget.UNLOADING
                    activePickerState.value = null
                    resolvingLocationState.value = true
                    scope.launch {
                        // Resolves the chip text itself. On a null result the chip name is used as
                        // city and district, the state code is empty and the coordinates are null.
                        // RouteEndpointButton then shows the placeholder, because its check needs
                        // a state code.
                        val suggestion = onResolveSuggestion(city)
                        if (target == PickerTarget.LOADING) {
                            loadingCityState.value = suggestion?.city ?: city; loadingDistrictState.value = suggestion?.district ?: city; loadingStateState.value = suggestion?.stateCode ?: ""
                            loadingLatState.value = suggestion?.lat; loadingLngState.value = suggestion?.lng
                        } else {
                            unloadingCityState.value = suggestion?.city ?: city; unloadingDistrictState.value = suggestion?.district ?: city; unloadingStateState.value = suggestion?.stateCode ?: ""
                            unloadingLatState.value = suggestion?.lat; unloadingLngState.value = suggestion?.lng
                        }
                        resolvingLocationState.value = false
                    }
                }, label = { Text(city, fontSize = 11.sp) }, shape = RoundedCornerShape(8.dp))
            }
        }
        // A thin bar shows while a chip lookup or a suggestion resolve is running.
        if (resolvingLocation) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = freightBlue)

        // Blank or non-numeric km text counts as 0, which switches the label to the prompt. For
        // example, "" shows "Pick From & To for auto KM" and "148" shows "Route Distance: 148 KM".
        val tripKmInt = tripKmText.toIntOrNull() ?: 0
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = freightBlueContainer) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Route, contentDescription = null, modifier = Modifier.size(18.dp), tint = freightBlue)
                    Text(if (tripKmInt > 0) "Route Distance: $tripKmInt KM" else "Pick From & To for auto KM", color = freightBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // Toggles the manual km field; the label flips between Edit KM and Hide.
                Text(if (showManualKm) "Hide" else "Edit KM", modifier = Modifier.clickable { showManualKmState.value = !showManualKm }.padding(horizontal = 6.dp, vertical = 2.dp), color = freightBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        AnimatedVisibility(visible = showManualKm) {
            // Same digits-only, five-character rule as the main screen's manual km field, with a
            // KM suffix shown after the number.
            OutlinedTextField(value = tripKmText, onValueChange = { tripKmTextState.value = it.filter(Char::isDigit).take(5) }, modifier = Modifier.fillMaxWidth().testTag("post_trip_km"), label = { Text("Trip Distance") }, suffix = { Text(" KM") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, shape = RoundedCornerShape(12.dp))
        }
    }
}

/**
 * Reads value from the holder during composition, so it recomposes when the lookup flag flips.
 * Only the leading graphic changes; the label stays the same.
 */
@Composable
private fun GpsStatusRow(strings: AppStrings, gpsLoading: MutableState<Boolean>) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (gpsLoading.value) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), color = freightBlue, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.MyLocation, contentDescription = strings.useGps, modifier = Modifier.size(14.dp), tint = freightBlue)
        }
        Text(strings.useGps, color = freightBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Writes the chosen option. Selection elsewhere compares strings exactly, so the option text must
 * be passed unchanged.
 */
private fun vehicleTypeSelected(option: String, vehicleType: MutableState<String>) {
    vehicleType.value = option
}

/**
 * Same for the feet label: the chip comparison is exact text.
 */
private fun feetSelected(ft: String, feet: MutableState<String>) {
    feet.value = ft
}

/**
 * Bold for the selected length, medium weight otherwise.
 */
@Composable
private fun FeetLabel(ft: String, selected: Boolean) {
    Text(
        ft,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
    )
}

// Content of a route endpoint row: a colored dot, the endpoint label or the
// selected place, and a trailing clear or search icon.
@Composable
private fun routeEndpointButtonContent(
    dotColor: Color,
    onClear: (() -> Unit)?,
    label: String,
    hasSelection: Boolean,
    accentText: Color,
    city: String,
    district: String,
    stateCode: String,
    placeholder: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A small dot in the side's colour marks which end the row stands for.
        Box(
            modifier = Modifier
                .size(11.dp)
                .background(dotColor, CircleShape)
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = label,
                color = if (hasSelection) accentText else LightTextSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            // With a selection, the text reads "city, district (code)", and a blank district
            // repeats the city. For example, city "Hosur", district "" and code "TN" give "Hosur,
            // Hosur (TN)".
            if (hasSelection) {
                Text(
                    text = "$city, ${if (district.isBlank()) city else district} ($stateCode)",
                    color = LightTextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            } else {
                Text(
                    text = placeholder,
                    color = LightTextSecondary,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // With onClear, the trailing item is a clear IconButton. Without it, a plain search icon
        // shows, which has no click handler of its own.
        if (onClear != null) {
            IconButton(onClick = onClear, modifier = Modifier.size(36.dp)) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Clear $label",
                    modifier = Modifier.size(18.dp),
                    tint = LightTextSecondary
                )
            }
        } else {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Search $label",
                modifier = Modifier.size(20.dp),
                tint = FreightBlue
            )
        }
    }
}

/**
 * Lays out the sheet body from state owned by LocationFinderSheet: header with close button,
 * search field, a progress bar while searching, and the manual-entry panel. Below them comes one
 * of three results views, chosen from the query and the search state.
 */
@Composable
private fun LocationFinderSheetContent(
    focusRequester: FocusRequester,
    onSelectSuggestion: (PlaceSuggestion) -> Unit,
    onDismiss: () -> Unit,
    target: PickerTarget,
    isMapplsConfigured: Boolean,
    queryState: MutableState<String>,
    searchingState: MutableState<Boolean>,
    showManualState: MutableState<Boolean>,
    manualCityState: MutableState<String>,
    manualStateState: MutableState<String>,
    onApplyManual: (String, String, String) -> Unit,
    manualDistrictState: MutableState<String>,
    suggestionsState: MutableState<List<PlaceSuggestion>>,
    modalBottomSheetScope: ColumnScope
) {
    // Height is held between 440dp and 640dp so the sheet does not collapse on an empty list;
    // imePadding keeps the field above the keyboard.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 440.dp, max = 640.dp)
            .imePadding()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Title & Close Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                // Title and subtitle depend only on the side and on isMapplsConfigured; the search
                // itself is whatever onAutosuggest does.
                Text(
                    text = if (target == PickerTarget.LOADING) "Select Loading Location" else "Select Unloading Location",
                    color = lightTextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = if (isMapplsConfigured) "Powered by Mappls India Search" else "India Cities, Industrial Hubs & Districts",
                    color = freightBlue,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, contentDescription = "Close")
            }
        }

        // Read once per composition and used for the field, the clear button and the choice of
        // results view.
        val query = queryState.value

        // Search TextField
        OutlinedTextField(
            value = query,
            onValueChange = { queryState.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .testTag("location_sheet_search_input"),
            placeholder = { Text("Search city, State, district or hub...") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = freightBlue) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Clearing the query makes the search effect return early without emptying
                    // suggestionsState. The old results stay hidden because the hubs view is shown
                    // for short queries.
                    IconButton(onClick = { queryState.value = "" }) {
                        Icon(Icons.Default.Clear, contentDescription = "Clear")
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = freightBlue,
                unfocusedBorderColor = lightBorder,
                focusedContainerColor = freightOffWhite,
                unfocusedContainerColor = freightOffWhite
            )
        )

        // Visible from the moment a search starts until its finally block runs.
        if (searchingState.value) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = freightBlue
            )
        }

        // Manual entry toggle
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Toggles the manual panel. The typed manual values survive hiding because they live
            // in the sheet's holders.
            TextButton(
                onClick = { showManualState.value = !showManualState.value },
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
            ) {
                Text(
                    text = if (showManualState.value) "Hide manual entry" else "Can't find place? Enter manually",
                    color = freightBlue,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // Dynamic Manual Form Panel
        AnimatedVisibility(visible = showManualState.value) {
            // this is the AnimatedVisibility content scope, passed along as the form's
            // AnimatedVisibilityScope argument.
            ManualLocationForm(manualCityState, manualStateState, onApplyManual, manualDistrictState, target, this)
        }

        // Three views: below two trimmed characters, the hub chips; otherwise, when no search is
        // running and the list is empty, the no-results text; otherwise the list. During a new
        // search the previous query's results stay listed until the new ones arrive. Typing "Pun"
        // after "Pu" keeps the "Pu" results on screen meanwhile.
        if (query.trim().length < 2) {
            Text(
                text = "Popular Freight Hubs",
                color = lightTextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            FlowRow(
                modifier = Modifier.padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Walks all twelve quick names and shows a chip only for those found in
                // MapplsService.INDIAN_HUB_SUGGESTIONS by a case-insensitive city match; names
                // with no match are skipped. A tap sends that hub entry through
                // onSelectSuggestion.
                QUICK_CITY_NAMES.forEach { cityName ->
                    val match = MapplsService.INDIAN_HUB_SUGGESTIONS.find { it.city.equals(cityName, ignoreCase = true) }
                    if (match != null) {
                        Surface(
                            modifier = Modifier.clickable { onSelectSuggestion(match) },
                            shape = RoundedCornerShape(14.dp),
                            color = freightOffWhite,
                            border = BorderStroke(1.dp, lightBorder)
                        ) {
                            Text(
                                text = "${match.city} (${match.stateCode})",
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                                color = lightTextPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        } else if (!searchingState.value && suggestionsState.value.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No matching Indian places found. Try another spelling or tap 'Enter manually'.",
                    color = lightTextSecondary,
                    fontSize = 13.sp
                )
            }
        } else {
            // weight(1f, fill = false) lets the list use the space left inside the sheet's height
            // cap without stretching when the list is short.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false),
                contentPadding = PaddingValues(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each card hands its suggestion to onSelectSuggestion; the second line shows
                // placeAddress on a single line.
                items(suggestionsState.value) { suggestion ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelectSuggestion(suggestion) }
                            .testTag("suggestion_item"),
                        colors = CardDefaults.cardColors(containerColor = freightOffWhite),
                        border = BorderStroke(1.dp, lightBorder),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(34.dp)
                                    .background(freightBlue.copy(alpha = 0.1f), shape = RoundedCornerShape(8.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Place,
                                    contentDescription = null,
                                    tint = freightBlue,
                                    modifier = Modifier.size(18.dp)
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = suggestion.city,
                                    color = lightTextPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = suggestion.placeAddress,
                                    color = lightTextSecondary,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1
                                )
                            }
                            Icon(Icons.Default.ChevronRight, contentDescription = null, tint = lightTextSecondary)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Bottom sheet around LocationFinderSheetContent. It owns the search and manual-entry state, runs
 * onAutosuggest whenever the trimmed query reaches two characters (a newer query cancels the older
 * search), and hands a tapped suggestion to onResolve and a manual entry to onFill. The manual
 * fields start from the side's current city, district and state code.
 */
@Composable
private fun LocationFinderSheet(
    target: PickerTarget,
    isMapplsConfigured: Boolean,
    currentCity: String,
    currentDistrict: String,
    currentState: String,
    onDismiss: () -> Unit,
    onAutosuggest: suspend (String) -> List<PlaceSuggestion>,
    onResolve: (PlaceSuggestion) -> Unit,
    onFill: (String, String, String) -> Unit
) {
    // Keyed on target, so opening the sheet for the other side starts with an empty query, no
    // results and manual fields seeded from that side. While the target stays the same, later
    // changes to currentCity and the other current values do not reseed the manual fields.
    val queryState = remember(target) { mutableStateOf("") }
    val searchingState = remember(target) { mutableStateOf(false) }
    val suggestionsState = remember(target) { mutableStateOf(emptyList<PlaceSuggestion>()) }
    val showManualState = remember(target) { mutableStateOf(false) }
    val manualCityState = remember(target) { mutableStateOf(currentCity) }
    val manualDistrictState = remember(target) { mutableStateOf(currentDistrict) }
    val manualStateState = remember(target) { mutableStateOf(currentState) }
    val focusRequester = remember { FocusRequester() }

    // Restarts on every query change, cancelling the previous search. The finally block clears the
    // searching flag whether onAutosuggest returns, throws or is cancelled.
    LaunchedEffect(queryState.value) {
        val query = queryState.value.trim()
        // Short queries return early and leave the previous suggestions in place; the content view
        // shows the hubs for them instead.
        if (query.length < 2) return@LaunchedEffect
        searchingState.value = true
        try {
            suggestionsState.value = onAutosuggest(query)
        } finally {
            searchingState.value = false
        }
    }

    // Swipe-down and outside taps call onDismiss, which the screen uses to clear activePicker.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = FreightWhitePrimary) {
        LocationFinderSheetContent(
            focusRequester, onResolve, onDismiss, target, isMapplsConfigured, queryState, searchingState,
            showManualState, manualCityState, manualStateState, onFill, manualDistrictState, suggestionsState, this
        )
    }
}

/**
 * target only picks the test tags, and null falls into the unloading tags.
 */
@Composable
private fun ManualLocationForm(
    manualCityState: MutableState<String>,
    manualStateState: MutableState<String>,
    onApplyManual: (String, String, String) -> Unit,
    manualDistrictState: MutableState<String>,
    target: PickerTarget?,
    animatedVisibilityScope: AnimatedVisibilityScope,
) {
    // The fields live in the sheet's states, so text typed here is kept while the panel is hidden.
    var manualCity by manualCityState
    var manualDistrict by manualDistrictState
    var manualState by manualStateState

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {

        // City / District / State split fields
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = manualCity,
                onValueChange = { manualCity = it },
                label = { Text("City / Village", fontSize = 11.sp) },
                modifier = Modifier.weight(1f).testTag(if (target == PickerTarget.LOADING) "post_loading_city" else "post_unloading_city"),
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )
            OutlinedTextField(
                value = manualDistrict,
                onValueChange = { manualDistrict = it },
                label = { Text("District", fontSize = 11.sp) },
                modifier = Modifier.weight(1f),
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )
            // Two-letter state code: letters only, upper-cased
            OutlinedTextField(
                value = manualState,
                onValueChange = { manualState = it.filter { c -> c.isLetter() }.uppercase().take(2) },
                label = { Text("Code", fontSize = 11.sp) },
                modifier = Modifier.width(72.dp).testTag(if (target == PickerTarget.LOADING) "post_loading_state" else "post_unloading_state"),
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )
        }

        // Apply needs a city and exactly two letters. The code field keeps letters only,
        // upper-cases them and takes two, so typing "mh 1" leaves "MH". District may be blank, in
        // which case the screen's onFill uses the city for it. Values are passed untrimmed; onFill
        // trims them.
        val canApply = manualCity.isNotBlank() && manualState.length == 2
        // The click also checks canApply, matching the enabled flag, so a stale click cannot pass
        // an incomplete entry.
        Button(
            onClick = { if (canApply) onApplyManual(manualCity, manualDistrict, manualState) },
            modifier = Modifier.fillMaxWidth(),
            enabled = canApply,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = freightBlue),
        ) {
            Text("✔  Use This Location", fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }
    }
}

/** Screen for posting a load. */
@Composable
fun PostLoadScreen(
    currentUserId: String?,
    apiKey: String,
    vehicleSnapshots: List<UserProfile>,
    locationCatalog: List<PlaceSuggestion>,
    onLocationCatalogChanged: (List<PlaceSuggestion>) -> Unit,
    posts: List<LoadListing>,
    onPostSubmitted: suspend (LoadListing) -> Result<Unit>,
    onDeletePost: suspend (LoadListing) -> Result<Unit>,
    onShowMessage: (String) -> Unit,
    onSearchLiveLocations: suspend (String) -> List<PlaceSuggestion>,
    onReverseGeocode: suspend (Double, Double) -> ReverseGeocodeResult?,
    onResolveSuggestion: suspend (PlaceSuggestion) -> PlaceSuggestion,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // arrivalDate holds epoch millis starting at the current time. The rememberSaveable fields
    // survive configuration changes, while the plain remember ones do not.
    var arrivalDate by rememberSaveable { mutableLongStateOf(System.currentTimeMillis()) }
    var selectedVehicles by rememberSaveable { mutableStateOf(setOf<String>()) }
    var showVehicleSheet by remember { mutableStateOf(false) }

    var loadingCity by rememberSaveable { mutableStateOf("") }
    var loadingDistrict by rememberSaveable { mutableStateOf("") }
    var loadingState by rememberSaveable { mutableStateOf("") }
    // Both sides start with a fixed non-null coordinate pair rather than null.
    var loadingLat by rememberSaveable { mutableStateOf<Double?>(20.5937) }
    var loadingLng by rememberSaveable { mutableStateOf<Double?>(78.9629) }

    var unloadingCity by rememberSaveable { mutableStateOf("") }
    var unloadingDistrict by rememberSaveable { mutableStateOf("") }
    var unloadingState by rememberSaveable { mutableStateOf("") }
    var unloadingLat by rememberSaveable { mutableStateOf<Double?>(20.5937) }
    var unloadingLng by rememberSaveable { mutableStateOf<Double?>(78.9629) }

    var activePicker by remember { mutableStateOf<PickerTarget?>(null) }
    var resolvingLocation by remember { mutableStateOf(false) }
    var gpsLoading by remember { mutableStateOf(false) }

    var loadingWeightText by rememberSaveable { mutableStateOf("") }
    var selectedLoadType by rememberSaveable { mutableStateOf("FTL") }
    var isSubmitting by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }
    var confirmDeletePost by remember { mutableStateOf<LoadListing?>(null) }
    val postToView = remember { mutableStateOf<LoadListing?>(null) }
    val pickAnotherVehicleAfterRemove = remember { mutableStateOf(false) }

    // Rebuilt only when posts or currentUserId change; it keeps the listings whose posterUid
    // equals currentUserId.
    val myPosts =
        remember(posts, currentUserId) {
            posts.filter { it.posterUid == currentUserId }
        }
}

// Closes the picker, resolves missing coordinates and writes the place into the chosen side.
private fun applySelectedPlace(
    scope: CoroutineScope,
    activePickerState: MutableState<PickerTarget?>,
    onResolveSuggestion: suspend (PlaceSuggestion) -> PlaceSuggestion,
    resolvingLocationState: MutableState<Boolean>,
    loadingCityState: MutableState<String>,
    loadingDistrictState: MutableState<String>,
    loadingStateState: MutableState<String>,
    loadingLatState: MutableState<Double?>,
    loadingLngState: MutableState<Double?>,
    unloadingCityState: MutableState<String>,
    unloadingDistrictState: MutableState<String>,
    unloadingStateState: MutableState<String>,
    unloadingLatState: MutableState<Double?>,
    unloadingLngState: MutableState<Double?>,
    target: PickerTarget,
    raw: PlaceSuggestion,
) {
    // Delegated vars over the holders, so the plain assignments below write the shared state.
    var activePicker by activePickerState; var resolvingLocation by resolvingLocationState
    var loadingCity by loadingCityState; var loadingDistrict by loadingDistrictState; var loadingState by loadingStateState
    var loadingLat by loadingLatState; var loadingLng by loadingLngState
    var unloadingCity by unloadingCityState; var unloadingDistrict by unloadingDistrictState; var unloadingState by unloadingStateState
    var unloadingLat by unloadingLatState; var unloadingLng by unloadingLngState
    // The sheet closes at once, before any resolving. The screen's own onResolve instead closes it
    // only after a successful resolve.
    activePicker = null
    scope.launch {
        resolvingLocation = true
        // A suggestion that already has both coordinates is used as is; otherwise the resolver is
        // awaited.
        val resolved =
            when {
                raw.lat != null && raw.lng != null -> raw
                else -> onResolveSuggestion(raw)
            }
        // The fallback pair is computed every time but used only for a coordinate the resolved
        // place lacks. For example, lat present and lng null keeps that lat and takes the fallback
        // lng.
        val coords =
            IndianTransportConstants.fallbackCoordinates(resolved.city, resolved.stateCode)
        val lat = resolved.lat ?: coords.first
        val lng = resolved.lng ?: coords.second
        if (target == PickerTarget.LOADING) {
            loadingCity = resolved.city
            loadingDistrict = resolved.district
            loadingState = resolved.stateCode
            loadingLat = lat
            loadingLng = lng
        } else {
            unloadingCity = resolved.city
            unloadingDistrict = resolved.district
            unloadingState = resolved.stateCode
            unloadingLat = lat
            unloadingLng = lng
        }
        // Cleared after the write, on the same launched coroutine as the flag's setting and the
        // write.
        resolvingLocation = false
    }
}

// Takes a fresh fix (falling back to the last known one) and fills the loading location.
private fun fetchGpsAndReverseGeocode(
    scope: CoroutineScope,
    context: Context,
    onReverseGeocode: suspend (Double, Double) -> ReverseGeocodeResult?,
    onShowMessage: (String) -> Unit,
    gpsLoadingState: MutableState<Boolean>,
    loadingCityState: MutableState<String>,
    loadingDistrictState: MutableState<String>,
    loadingStateState: MutableState<String>,
    loadingLatState: MutableState<Double?>,
    loadingLngState: MutableState<Double?>,
    activePickerState: MutableState<PickerTarget?>,
) {
    var gpsLoading by gpsLoadingState; var activePicker by activePickerState
    var loadingCity by loadingCityState; var loadingDistrict by loadingDistrictState; var loadingState by loadingStateState
    var loadingLat by loadingLatState; var loadingLng by loadingLngState
    // One coroutine covers the whole lookup. The finally block clears gpsLoading on success, on
    // early return and on exceptions alike.
    scope.launch {
        gpsLoading = true
        try {
            val fused = LocationServices.getFusedLocationProviderClient(context)
            val cts = CancellationTokenSource()
            // A current high-accuracy position is tried first. An exception from it, or a null
            // result, falls through the elvis to the last known location.
            val loc =
                try {
                    fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token).await()
                } catch (e: Exception) {
                    null
                } ?: fused.lastLocation.await()
            // Neither source gave a position; return@launch still runs the finally block.
            if (loc == null) {
                onShowMessage("Unable to get GPS fix. Tap Loading From to search.")
                return@launch
            }
            // On success, the geocoder's own lat and lng are stored, not the raw position.
            val result = onReverseGeocode(loc.latitude, loc.longitude)
            if (result != null) {
                loadingCity = result.city
                loadingDistrict = result.district
                loadingState = result.stateCode
                loadingLat = result.lat
                loadingLng = result.lng
            } else {
                // When reverse geocoding gives nothing, the raw position becomes the exact
                // coordinates while city, district and code keep their old values. The loading
                // sheet then opens so the user can confirm a city.
                loadingLat = loc.latitude
                loadingLng = loc.longitude
                activePicker = PickerTarget.LOADING
                onShowMessage("GPS captured; confirm your loading city.")
            }
        } catch (e: Exception) {
            // Any exception reaching here, such as one from the location Task, is shown with its
            // localized message or a generic text.
            onShowMessage(e.localizedMessage ?: "Location lookup failed")
        } finally {
            gpsLoading = false
        }
    }
}

// Card body with the pickup date and time choices and the contact fields.
@Composable
private fun PickupScheduleAndContactCardBody(
    pickupDate: MutableState<String>,
    todayStr: String,
    tomorrowStr: String,
    context: Context,
    pickupTime: MutableState<String>,
    isInOneHourSelected: MutableState<Boolean>,
    contactPhone: MutableState<String>,
    secondaryPhone: MutableState<String>,
    posterName: MutableState<String>,
    showLightDatePicker: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "3. Pickup Schedule & Mobile",
            color = lightTextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )

        // Date Selection
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // Selection here compares only the date string and ignores the one-hour option, unlike
            // the chips in PostLoadScreen.
            FilterChip(
                selected = getPickupDate(pickupDate) == todayStr,
                onClick = { setPickupDateToToday(todayStr, pickupDate) },
                label = { Text("Today", fontSize = 11.5.sp) },
                shape = RoundedCornerShape(12.dp)
            )
            FilterChip(
                selected = getPickupDate(pickupDate) == tomorrowStr,
                onClick = { setPickupDateToTomorrow(tomorrowStr, pickupDate) },
                label = { Text("Tomorrow", fontSize = 11.5.sp) },
                shape = RoundedCornerShape(12.dp)
            )
            // Opens the date dialog through the shared flag; DatePickerButtonContent supplies its
            // label.
            OutlinedButton(
                onClick = { setShowLightDatePicker(showLightDatePicker, true) },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("post_pickup_date"),
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
            ) {
                DatePickerButtonContent(todayStr, tomorrowStr, pickupDate)
            }
        }

        // Time Selection
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // Computes an hour from the moment of the tap, so tapping at 3:10 PM stores "04:10
            // PM". It also sets the one-hour flag.
            FilterChip(
                selected = getIsInOneHourSelected(isInOneHourSelected),
                onClick = {
                    val cal = java.util.Calendar.getInstance()
                    cal.add(java.util.Calendar.HOUR_OF_DAY, 1)
                    val sdf = java.text.SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH)
                    setPickupTime(pickupTime, sdf.format(cal.time))
                    setIsInOneHourSelected(isInOneHourSelected, true)
                },
                label = { Text("In 1 Hour", fontSize = 11.5.sp) },
                shape = RoundedCornerShape(12.dp)
            )
            // A fixed evening slot, compared as text. It is selected only with the one-hour flag
            // off and the time exactly "06:00 PM".
            FilterChip(
                selected = !getIsInOneHourSelected(isInOneHourSelected) && getPickupTime(pickupTime) == "06:00 PM",
                onClick = {
                    setPickupTime(pickupTime, "06:00 PM")
                    setIsInOneHourSelected(isInOneHourSelected, false)
                },
                label = { Text("6:00 PM", fontSize = 11.5.sp) },
                shape = RoundedCornerShape(12.dp)
            )
            // Opens the platform time dialog, which clears the one-hour flag once a time is
            // chosen.
            OutlinedButton(
                onClick = { showTimePicker(context, pickupTime, isInOneHourSelected) },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("post_pickup_time"),
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
            ) {
                Icon(Icons.Default.AccessTime, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(4.dp))
                // Shows the chosen time only when the one-hour flag is off and the time is neither
                // the 6 PM slot nor blank. Every other case reads Pick Time, since the chips
                // already show those choices.
                Text(
                    text = if (getIsInOneHourSelected(isInOneHourSelected)) "Pick Time" else if (getPickupTime(pickupTime) == "06:00 PM") "Pick Time" else if (getPickupTime(pickupTime).isNotBlank()) getPickupTime(pickupTime) else "Pick Time",
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
        }

        // Primary contact phone: digits only, at most 10
        OutlinedTextField(
            value = getContactPhone(contactPhone),
            onValueChange = { newVal -> setContactPhone(contactPhone, newVal.filter { it.isDigit() }.take(10)) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("post_contact_phone"),
            label = { Text("Primary Mobile Number") },
            leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
            prefix = { Text("+91 ") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Next
            ),
            shape = RoundedCornerShape(12.dp)
        )

        // Secondary Phone Number Field
        OutlinedTextField(
            value = getSecondaryPhone(secondaryPhone),
            onValueChange = { newVal -> setSecondaryPhone(secondaryPhone, newVal.filter { it.isDigit() }.take(10)) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("post_secondary_phone"),
            label = { Text("Alternate Mobile Number (Optional)") },
            leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
            prefix = { Text("+91 ") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Next
            ),
            shape = RoundedCornerShape(12.dp)
        )

        // Poster name field
        OutlinedTextField(
            value = getPosterName(posterName),
            onValueChange = { newVal -> setPosterName(posterName, newVal.take(100)) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("post_poster_name"),
            label = { Text("Posted By (Optional)") },
            leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            shape = RoundedCornerShape(12.dp)
        )
    }
}

// Today and tomorrow fall back to "Pick Date"; any other non-blank date is shown as is.
@Composable
private fun RowScope.DatePickerButtonContent(
    todayStr: String,
    tomorrowStr: String,
    pickupDate: MutableState<String>
) {
    androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Default.DateRange, contentDescription = null, modifier = androidx.compose.ui.Modifier.size(16.dp))
    Spacer(modifier = androidx.compose.ui.Modifier.width(4.dp))
    androidx.compose.material3.Text(text = if (getPickupDate(pickupDate) == todayStr || getPickupDate(pickupDate) == tomorrowStr) "Pick Date" else getPickupDate(pickupDate).takeIf({ it.isNotBlank() }) ?: "Pick Date", fontSize = 12.sp, maxLines = 1)
}
/**
 * Both setters write the caller's remembered string, so a date set here matches the chip
 * comparison exactly.
 */
private fun setPickupDateToToday(todayStr: String, pickupDate: MutableState<String>) {
    setPickupDate(pickupDate, todayStr)
}
private fun setPickupDateToTomorrow(tomorrowStr: String, pickupDate: MutableState<String>) {
    setPickupDate(pickupDate, tomorrowStr)
}
/**
 * Opens the platform TimePickerDialog at the current hour and minute, with the 24-hour view off.
 * The chosen hour and minute go on today's calendar only for formatting: 18 and 5 give "06:05 PM".
 * Choosing 18:00 gives "06:00 PM", which lights the 6 PM chip.
 */
private fun showTimePicker(
    context: android.content.Context,
    pickupTime: MutableState<String>,
    isInOneHourSelected: MutableState<Boolean>
) {
    // Only used to choose the dialog's starting hour and minute.
    val cal = java.util.Calendar.getInstance()
    android.app.TimePickerDialog(context, android.R.style.Theme_Material_Light_Dialog_Alert, { _, h, min ->
        val chosen = java.util.Calendar.getInstance()
        // The other fields of chosen stay at today's date and the current seconds; only the
        // formatted hour and minute matter.
        chosen.set(java.util.Calendar.HOUR_OF_DAY, h)
        chosen.set(java.util.Calendar.MINUTE, min)
        setPickupTime(pickupTime, java.text.SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH).format(chosen.time))
        setIsInOneHourSelected(isInOneHourSelected, false)
    }, cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE), false).show()
}
/**
 * Shows a one-line route summary and the publish button. The button forwards every holder to
 * submitPostLoad, which validates and publishes.
 */
@Composable
private fun PublishLoadSection(
    isBusy: Boolean,
    effectiveLoadCoords: Pair<Double, Double>?,
    effectiveUnloadCoords: Pair<Double, Double>?,
    onShowMessage: (String) -> Unit,
    contactPhone: MutableState<String>,
    onPublishLoad: (String, String, String, String, Double?, Double?, String, String, String, Double?, Double?, String, String, Double, String, Long?, Int?, String, String, String, String, () -> Unit) -> Unit,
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
    loadingLat: MutableState<Double?>,
    loadingLng: MutableState<Double?>,
    unloadingDistrict: MutableState<String>,
    unloadingLat: MutableState<Double?>,
    unloadingLng: MutableState<Double?>,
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
        // With both cities set, the summary reads like "Pune → Surat • 148 km • 20 ft • Open
        // Vehicle". The km part is left out when the km text is blank, non-numeric or 0. Without
        // both cities, a fixed instruction shows instead.
        androidx.compose.material3.Text(text = if (getLoadingCity(loadingCity).isNotBlank() && getUnloadingCity(unloadingCity).isNotBlank()) getLoadingCity(loadingCity) + " → " + getUnloadingCity(unloadingCity) + (if ((getTripKmText(tripKmText).toIntOrNull() ?: 0) > 0) " • " + getTripKmText(tripKmText) + " km" else "") + " • " + getFeet(feet) + " • " + getVehicleType(vehicleType) else "Pick From & To cities, enter 10-digit mobile, and tap Publish", color = if (getLoadingCity(loadingCity).isNotBlank() && getUnloadingCity(unloadingCity).isNotBlank()) com.example.ui.theme.freightBlue else com.example.ui.theme.lightTextSecondary, fontSize = 11.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1)
        // The button is disabled while busy, so a publish cannot be started again until the
        // current one finishes. All form state is handed to submitPostLoad, which runs in the
        // Column scope.
        androidx.compose.material3.Button(onClick = { submitPostLoad(onShowMessage, onPublishLoad, loadingCity, loadingState, unloadingCity, unloadingState, tripKmText, effectiveLoadCoords, effectiveUnloadCoords, weightTonsText, tripFareText, contactPhone, secondaryPhone, posterName, loadingDistrict, loadingLat, loadingLng, unloadingDistrict, unloadingLat, unloadingLng, vehicleType, feet, materialType, pickupDate, todayStr, pickupTime, oneHourLaterStr, showManualKm, showCustomMaterial, isInOneHourSelected) }, modifier = androidx.compose.ui.Modifier.fillMaxWidth().height(50.dp).testTag("publish_load_button"), enabled = !isBusy, shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp), colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = com.example.ui.theme.freightBlue)) {
            // While busy, a spinner replaces the icon and the label.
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

/**
 * Normalises the entries, picks a km value and validates in a fixed order: origin, destination, km
 * range, primary phone, secondary phone. It stops at the first failure with one message. Only when
 * all checks pass does it build a reset lambda and call onPublishLoad.
 */
fun ColumnScope.submitPostLoad(
    onShowMessage: (String) -> Unit,
    onPublishLoad: (String, String, String, String, Double?, Double?, String, String, String, Double?, Double?, String, String, Double, String, Long?, Int?, String, String, String, String, () -> Unit) -> Unit,
    loadingCityState: MutableState<String>,
    loadingStateState: MutableState<String>,
    unloadingCityState: MutableState<String>,
    unloadingStateState: MutableState<String>,
    tripKmTextState: MutableState<String>,
    
    effectiveLoadCoords: Pair<Double, Double>?,
    effectiveUnloadCoords: Pair<Double, Double>?,
    weightTonsTextState: MutableState<String>,
    tripFareTextState: MutableState<String>,
    contactPhoneState: MutableState<String>,
    secondaryPhoneState: MutableState<String>,
    posterNameState: MutableState<String>,
    loadingDistrictState: MutableState<String>,
    loadingLatState: MutableState<Double?>,
    loadingLngState: MutableState<Double?>,
    unloadingDistrictState: MutableState<String>,
    unloadingLatState: MutableState<Double?>,
    unloadingLngState: MutableState<Double?>,
    vehicleTypeState: MutableState<String>,
    feetState: MutableState<String>,
    materialTypeState: MutableState<String>,
    pickupDateState: MutableState<String>,
    todayStr: String,
    pickupTimeState: MutableState<String>,
    oneHourLaterStr: String,
    showManualKmState: MutableState<Boolean>,
    showCustomMaterialState: MutableState<Boolean>,
    isInOneHourSelectedState: MutableState<Boolean>
) {
    // Cities are trimmed and the state text goes through toStateCode before the length check; the
    // holders themselves are not changed.
    val lCity = loadingCityState.value.trim()
    val lState = IndianTransportConstants.toStateCode(loadingStateState.value)
    val uCity = unloadingCityState.value.trim()
    val uState = IndianTransportConstants.toStateCode(unloadingStateState.value)
    // A typed km wins. Otherwise haversineRoadKm estimates it from the effective pairs; with
    // either pair null the value is 0, which the range check rejects. Unlike the screen's publish
    // path there is no 25..5000 clamp: "12000" is rejected and "12" is accepted.
    val enteredKmText = tripKmTextState.value.toIntOrNull()
    val finalKmToUse = enteredKmText ?: if (effectiveLoadCoords != null && effectiveUnloadCoords != null) {
        IndianTransportConstants.haversineRoadKm(
            effectiveLoadCoords.first,
            effectiveLoadCoords.second,
            effectiveUnloadCoords.first,
            effectiveUnloadCoords.second
        )
    } else {
        0
    }
    // An unparseable weight becomes 0.0 and a blank fare 0; neither is validated further here.
    val weight = weightTonsTextState.value.toDoubleOrNull() ?: 0.0
    val fare = tripFareTextState.value.toLongOrNull() ?: 0L

    // Validation
    if (lCity.isBlank() || lState.length != 2) {
        onShowMessage("Tap Loading From to pick origin city.")
        return
    }
    if (uCity.isBlank() || uState.length != 2) {
        onShowMessage("Tap Unloading To to pick destination city.")
        return
    }
    // Accepts 1 to 10000 inclusive.
    if (finalKmToUse !in 1..10000) {
        onShowMessage("Confirm Trip Kilometers (1..10000).")
        return
    }
    val contactPh = contactPhoneState.value
    // Exactly ten digits; nine digits, or a number with a leading plus sign, fails.
    if (!contactPh.matches(Regex("^[0-9]{10}$"))) {
        onShowMessage("Enter a valid 10-digit Mobile Number.")
        return
    }
    val secondPh = secondaryPhoneState.value
    // An empty secondary number is allowed; any other value must also be exactly ten digits.
    if (secondPh.isNotEmpty() && !secondPh.matches(Regex("^[0-9]{10}$"))) {
        onShowMessage("Secondary Mobile Number must be 10 digits.")
        return
    }

    // The reset defaults here differ from resetForm: vehicle becomes "Select Vehicle", feet blank,
    // weight and fare "1", and the one-hour flag off. Poster name and primary phone are left as
    // they are.
    val onResetAction = {
        loadingCityState.value = ""
        loadingDistrictState.value = ""
        loadingStateState.value = ""
        loadingLatState.value = null
        loadingLngState.value = null
        
        unloadingCityState.value = ""
        unloadingDistrictState.value = ""
        unloadingStateState.value = ""
        unloadingLatState.value = null
        unloadingLngState.value = null
        
        tripKmTextState.value = ""
        showManualKmState.value = false
        
        vehicleTypeState.value = "Select Vehicle"
        feetState.value = ""
        
        weightTonsTextState.value = "1"
        tripFareTextState.value = "1"
        
        materialTypeState.value = "General Freight"
        showCustomMaterialState.value = false
        
        pickupDateState.value = todayStr
        pickupTimeState.value = oneHourLaterStr
        
        isInOneHourSelectedState.value = false
        secondaryPhoneState.value = ""
    }

    // Sends the raw coordinate holders, which may be null, rather than the effective pairs. A
    // blank district becomes the city, blank feet "20 ft" and blank material "General Freight". A
    // blank date or time becomes the passed string, and the date is sent even when the one-hour
    // flag is set.
    onPublishLoad(
        posterNameState.value.trim(),
        lCity,
        loadingDistrictState.value.trim().ifBlank { lCity },
        lState,
        loadingLatState.value,
        loadingLngState.value,
        uCity,
        unloadingDistrictState.value.trim().ifBlank { uCity },
        uState,
        unloadingLatState.value,
        unloadingLngState.value,
        vehicleTypeState.value,
        feetState.value.ifBlank { "20 ft" },
        weight,
        materialTypeState.value.trim().ifBlank { "General Freight" },
        fare,
        finalKmToUse,
        pickupDateState.value.ifBlank { todayStr },
        pickupTimeState.value.ifBlank { oneHourLaterStr },
        contactPhoneState.value,
        secondaryPhoneState.value,
        onResetAction
    )
}

@Composable
private fun RouteEndpointButton(
    label: String,
    placeholder: String,
    city: String,
    district: String,
    stateCode: String,
    dotColor: Color,
    accentBg: Color,
    accentText: Color,
    testTag: String,
    onClick: () -> Unit,
    onClear: (() -> Unit)?
) {
    // Both city and state code are required. A city with no state still shows the placeholder and
    // hides the clear button, as does a null onClear.
    val hasValue = city.isNotBlank() && stateCode.isNotBlank()
    // Rows with a value get a half-transparent accent background and a thicker, tinted border.
    val bgColor = if (hasValue) accentBg.copy(alpha = 0.50f) else freightOffWhite
    val shape = RoundedCornerShape(14.dp)
    val borderStroke = BorderStroke(
        width = if (hasValue) 1.5.dp else 1.dp,
        color = if (hasValue) dotColor.copy(alpha = 0.45f) else lightBorder
    )

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clickable(onClick = onClick)
            .testTag(testTag),
        shape = shape,
        color = bgColor,
        border = borderStroke
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left Colored Status Icon Container
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(
                        color = if (hasValue) dotColor.copy(alpha = 0.12f) else emptyBoxBg,
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A filled dot replaces the location icon once the row has a value.
                if (hasValue) {
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .background(dotColor, CircleShape)
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.LocationOn,
                        contentDescription = null,
                        tint = textTertiary,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }

            Spacer(Modifier.width(14.dp))

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontWeight = FontWeight.Black,
                        fontSize = 9.5.sp,
                        letterSpacing = 1.sp
                    ),
                    color = if (hasValue) accentText else textTertiary
                )

                // With a value, the city shows large with "district, code" beneath it. Unlike
                // routeEndpointButtonContent, a blank district is shown as is rather than replaced
                // by the city.
                if (hasValue) {
                    Text(
                        text = city,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontWeight = FontWeight.Black,
                            fontSize = 15.5.sp
                        ),
                        color = Color.Black
                    )
                    Text(
                        text = "$district, $stateCode",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = Color.DarkGray,
                            fontWeight = FontWeight.Medium,
                            fontSize = 10.sp,
                            lineHeight = 12.sp
                        ),
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                    )
                } else {
                    Text(
                        text = placeholder,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.5.sp
                        ),
                        color = textPlaceholder
                    )
                }
            }

            if (hasValue && onClear != null) {
                IconButton(
                    onClick = onClear,
                    modifier = Modifier.size(28.dp)
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "Clear $label",
                        tint = Color.Gray,
                        modifier = Modifier.size(14.dp)
                    )
                }
            }
        }
    }
}

