package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.data.IndianTransportConstants
import com.example.data.PlaceSuggestion
import com.example.data.ReverseGeocodeResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Screen for posting a load. */
@Composable
fun PostLoadScreen(
    currentUserId: String?,
    apiKey: String,
    vehicleSnapshots: List<VehicleDriverSnapshot>,
    locationCatalog: List<LocationCatalogEntry>,
    onLocationCatalogChanged: (List<LocationCatalogEntry>) -> Unit,
    posts: List<LoadPostDb>,
    onPostSubmitted: suspend (LoadPostDb) -> Result<Unit>,
    onDeletePost: suspend (LoadPostDb) -> Result<Unit>,
    onShowMessage: (String) -> Unit,
    onSearchLiveLocations: suspend (String) -> List<PlaceSuggestion>,
    onReverseGeocode: suspend (Double, Double) -> ReverseGeocodeResult?,
    onResolveSuggestion: suspend (PlaceSuggestion) -> PlaceSuggestion,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var arrivalDate by rememberSaveable { mutableLongStateOf(System.currentTimeMillis()) }
    var selectedVehicles by rememberSaveable { mutableStateOf(setOf<String>()) }
    var showVehicleSheet by remember { mutableStateOf(false) }

    var loadingCity by rememberSaveable { mutableStateOf("") }
    var loadingDistrict by rememberSaveable { mutableStateOf("") }
    var loadingState by rememberSaveable { mutableStateOf("") }
    // Both sides start with the same non-null coordinates, so a side the user never picks still
    // has a lat and lng.
    var loadingLat by rememberSaveable { mutableStateOf<Double?>(20.5937) }
    var loadingLng by rememberSaveable { mutableStateOf<Double?>(78.9629) }

    var unloadingCity by rememberSaveable { mutableStateOf("") }
    var unloadingDistrict by rememberSaveable { mutableStateOf("") }
    var unloadingState by rememberSaveable { mutableStateOf("") }
    var unloadingLat by rememberSaveable { mutableStateOf<Double?>(20.5937) }
    var unloadingLng by rememberSaveable { mutableStateOf<Double?>(78.9629) }

    // Picker, progress and dialog flags use plain remember, so they reset when the activity is
    // recreated; form fields use rememberSaveable and survive.
    var activePicker by remember { mutableStateOf<PickerTarget?>(null) }
    var resolvingLocation by remember { mutableStateOf(false) }
    var gpsLoading by remember { mutableStateOf(false) }

    var loadingWeightText by rememberSaveable { mutableStateOf("") }
    var selectedLoadType by rememberSaveable { mutableStateOf("FTL") }
    var isSubmitting by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }
    var confirmDeletePost by remember { mutableStateOf<LoadPostDb?>(null) }
    val postToView = remember { mutableStateOf<LoadPostDb?>(null) }
    val pickAnotherVehicleAfterRemove = remember { mutableStateOf(false) }

    val myPosts =
        remember(posts, currentUserId) {
            posts.filter { it.posterId == currentUserId && !it.isDeleted }
        }

    // Closes the picker, resolves missing coordinates and writes the place into the chosen side.
    fun applySelectedPlace(target: PickerTarget, raw: PlaceSuggestion) {
        // The picker closes at once, before the async resolve, so the sheet does not stay open
        // while the place is looked up.
        activePicker = null
        scope.launch {
            resolvingLocation = true
            val resolved =
                when {
                    // The lookup is skipped only when both coordinates are present; if either one
                    // is missing, the suggestion is resolved again.
                    raw.lat != null && raw.lng != null -> raw
                    else -> onResolveSuggestion(raw)
                }
            // Fallback coordinates are always computed but used only for whichever coordinate is
            // still null after resolving.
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
            resolvingLocation = false
        }
    }

    // Takes a fresh fix (falling back to the last known one) and fills the loading location.
    fun fetchGpsAndReverseGeocode() {
        scope.launch {
            gpsLoading = true
            try {
                val fused = LocationServices.getFusedLocationProviderClient(context)
                val cts = CancellationTokenSource()
                val loc =
                    try {
                        // A failed current-location request is treated like an empty one, so
                        // either case falls back to the last known location, which may itself be
                        // null.
                        fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token).await()
                    } catch (e: Exception) {
                        null
                    } ?: fused.lastLocation.await()
                if (loc == null) {
                    onShowMessage("Unable to get GPS fix. Tap Loading From to search.")
                    // Returning from the launch still runs the finally block, so the GPS spinner
                    // is cleared on this path too.
                    return@launch
                }
                val result = onReverseGeocode(loc.latitude, loc.longitude)
                if (result != null) {
                    loadingCity = result.city
                    loadingDistrict = result.district
                    loadingState = result.stateCode
                    loadingLat = result.lat
                    loadingLng = result.lng
                } else {
                    // The raw fix is kept while the city, district and state stay as they were,
                    // and the loading picker reopens so the user can name the place.
                    loadingLat = loc.latitude
                    loadingLng = loc.longitude
                    activePicker = PickerTarget.LOADING
                    onShowMessage("GPS captured; confirm your loading city.")
                }
            } catch (e: Exception) {
                // Any failure in the lookup or geocode ends here with a message, and gpsLoading is
                // still reset.
                onShowMessage(e.localizedMessage ?: "Location lookup failed")
            } finally {
                gpsLoading = false
            }
        }
    }

}
