/*
 * Shows the live load feed, with filter controls above it and a card for each load, plus the
 * dialogs those controls and cards open. FindLoadsScreen keeps no filter state of its own. It
 * renders sharedFilterState and reports each change through callbacks, and it narrows the loads by
 * passing the feed together with that state to filterLoads. Two local state values, callPicker and
 * openPicker, decide which dialog is drawn after the list. LoadCard draws one load, and
 * CallPickerDialog offers call or WhatsApp for two numbers. MultiSelectDialog keeps a working set
 * of ticks and hands it back only on Apply or Clear. timeLeft builds the countdown text, and
 * MyLoadsScreen uses it as well.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppStrings
import com.example.data.IndianTransportConstants
import com.example.data.LoadContact
import com.example.data.LoadListing
import com.example.data.SharedFilterState
import com.example.data.SubscriptionManager
import com.example.data.UiState
import com.example.ui.SharedFeedStatus
import com.example.ui.components.FeetBadge
import com.example.ui.components.VehicleTypeBadge
import com.example.ui.components.formatInr
import com.example.ui.theme.*

/**
 * Live loads (findLoadsState narrowed by filterLoads) with the search box, body-type chips, the
 * feet / state / city pickers, the shared feed's status and the matching-load alerts toggle.
 */
@Composable
fun FindLoadsScreen(
    findLoadsState: UiState<List<LoadListing>>,
    sharedFeedStatus: SharedFeedStatus,
    loadContacts: Map<String, LoadContact>,
    sharedFilterState: SharedFilterState,
    nowMillis: Long,
    strings: AppStrings,
    hasPostNotificationPermission: Boolean,
    filterLoads: (List<LoadListing>, SharedFilterState) -> List<LoadListing>,
    onBookLoadOrBid: (LoadListing) -> Unit,
    onMarkSharedLoadBooked: (LoadListing) -> Unit,
    onRetrySharedFeed: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onSelectBodyType: (String) -> Unit,
    onSelectFeet: (Set<String>) -> Unit,
    onSelectStates: (Set<String>) -> Unit,
    onSelectCities: (Set<String>) -> Unit,
    onNotifyToggle: () -> Unit,
    onRefresh: () -> Unit,
    onClearFilters: () -> Unit
) {
    // Taken here, outside any click handler, because LocalContext can only be read during
    // composition; the dial lambdas built later get this value.
    val context = LocalContext.current
    // Non-null only while the two-number chooser is open. A call button sets it, and dismissing
    // the dialog resets it to null.
    var callPicker by remember { mutableStateOf<CallPickerState?>(null) }
    // Holds one of the keys "feet", "states" or "cities", or null when no picker is open; the when
    // block after the list matches these exact strings.
    var openPicker by remember { mutableStateOf<String?>(null) }
    // Loading and Error both give an empty list here, so the filtering and the city options below
    // always have a list to work on.
    val allLoads = (findLoadsState as? UiState.Success)?.data.orEmpty()
    // Live means what FilterAlertCollector counts: still ACTIVE and not yet expired.
    val loads = filterLoads(allLoads.filter { it.status == "ACTIVE" && it.expiresAtMillis > nowMillis }, sharedFilterState)

    // The first item holds every control and status line, and the later items are one card per
    // filtered load.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(freightOffWhite).testTag("find_loads_list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = sharedFilterState.searchQuery,
                    onValueChange = onSearchQueryChange,
                    placeholder = { Text(strings.searchCityDistrictState) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("find_search_input")
                )
                // The chips scroll sideways so the full option list fits on narrow screens.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is selected when its value equals selectedBodyType, so only one body
                    // type is marked at a time. BODY_TYPE_ALL is labelled with the localised
                    // strings.all instead of its raw value.
                    IndianTransportConstants.BODY_TYPE_FILTER_OPTIONS.forEach { type ->
                        FilterChip(
                            selected = sharedFilterState.selectedBodyType == type,
                            onClick = { onSelectBodyType(type) },
                            label = { Text(if (type == IndianTransportConstants.BODY_TYPE_ALL) strings.all else type) }
                        )
                    }
                }
                // Each button opens its picker. The count in brackets is the size of the current
                // selection, so two ticked states read "States (2)".
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { openPicker = "feet" }) { Text("${strings.selectFeet} (${sharedFilterState.selectedFeet.size})", fontSize = 12.sp) }
                    OutlinedButton(onClick = { openPicker = "states" }) { Text("${strings.states} (${sharedFilterState.selectedStates.size})", fontSize = 12.sp) }
                    OutlinedButton(onClick = { openPicker = "cities" }) { Text("${strings.cities} (${sharedFilterState.selectedCities.size})", fontSize = 12.sp) }
                }
                // The switch mirrors hasPostNotificationPermission, not a stored preference. Its
                // new value is discarded, and onNotifyToggle decides what a toggle does.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Matching load alerts", color = lightTextSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // The clear button appears only while hasActiveFilter is true.
                    if (sharedFilterState.hasActiveFilter) {
                        TextButton(onClick = onClearFilters, modifier = Modifier.testTag("find_clear_filters")) { Text(strings.clearAll) }
                    }
                    Switch(checked = hasPostNotificationPermission, onCheckedChange = { onNotifyToggle() })
                }
                // This reports only the shared feed's connection, which is separate from
                // findLoadsState below. The Active count is the feed's raw number of loads, before
                // any filtering.
                when (sharedFeedStatus) {
                    SharedFeedStatus.Loading -> Text("Connecting to the shared loads feed…", color = lightTextSecondary, fontSize = 12.sp)
                    is SharedFeedStatus.Error -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(sharedFeedStatus.message, color = freightRedText, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        TextButton(onClick = onRetrySharedFeed) { Text("Retry") }
                    }
                    is SharedFeedStatus.Active -> Text("Shared feed live: ${sharedFeedStatus.loads.size} loads", color = freightGreenText, fontSize = 12.sp)
                }
                // The count is for the filtered, live list, so it can be lower than the number of
                // loads in findLoadsState.
                Text("${strings.availableLoads} (${loads.size})", color = lightTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // With Success and a non-empty list nothing is shown here, because the cards
                // themselves follow as separate items.
                when (findLoadsState) {
                    UiState.Loading -> CircularProgressIndicator()
                    is UiState.Error -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(findLoadsState.message, color = freightRedText, modifier = Modifier.weight(1f))
                        TextButton(onClick = onRefresh) { Text("Retry") }
                    }
                    is UiState.Success -> if (loads.isEmpty()) Text(strings.noLiveLoads, color = lightTextSecondary)
                }
            }
        }
        // Items are keyed by load id, so Compose keeps each card's state with its load when the
        // list reorders.
        items(loads.size, ItemKeyLambda({ (it as LoadListing).id }, loads), ItemContentTypeLambda(NullItemLambda, loads)) { index ->
            val load = loads[index]
            // onMarkSharedBooked is null for loads that are not from the shared feed, and LoadCard
            // then leaves out its "Mark booked" button.
            LoadCard(load, nowMillis, strings, onBook = { onBookLoadOrBid(load) },
                onMarkSharedBooked = if (load.isSharedTransportLoad) ({ onMarkSharedLoadBooked(load) }) else null) {
                // Shared-feed loads carry their own numbers; others come from the load's contact.
                val contact = loadContacts[load.id]
                val primary = if (load.isSharedTransportLoad) load.localPrimaryPhone else contact?.posterPhone.orEmpty()
                val secondary = if (load.isSharedTransportLoad) load.localSecondaryPhone else contact?.secondaryPhone.orEmpty()
                // The chooser opens only for two different, non-blank numbers. With primary "A"
                // and secondary "A", or secondary blank, the code falls through to a direct dial.
                if (primary.isNotBlank() && secondary.isNotBlank() && primary != secondary) {
                    callPicker = CallPickerState(load.posterName, primary, secondary)
                } else {
                    // Dials primary, or secondary when primary is blank. If both are blank, takeIf
                    // gives null and the tap does nothing.
                    primary.ifBlank { secondary }.takeIf { it.isNotBlank() }?.let(DialPhoneLambda(context))
                }
            }
        }
    }

    // Drawn outside the LazyColumn, so the dialog lives at screen level and not inside a list
    // item.
    callPicker?.let { CallPickerDialog(it.posterName, it.primaryPhone, it.secondaryPhone, strings) { callPicker = null } }

    // Built from allLoads rather than the filtered list, so cities stay pickable after a city
    // filter narrows the cards. Blank names are dropped, repeats removed, and the rest sorted by
    // string order.
    val cityOptions = allLoads.flatMap { listOf(it.loadingCity, it.unloadingCity) }.filter { it.isNotBlank() }.distinct().sorted()
    // Feet and cities map each value to itself. States map code to name, so selectedStates holds
    // state codes while the dialog shows names. Closing a picker sets openPicker to null, which
    // removes the dialog from composition.
    when (openPicker) {
        "feet" -> MultiSelectDialog(strings.selectFeet, IndianTransportConstants.TRUCK_FEET_OPTIONS.associateWith { it },
            sharedFilterState.selectedFeet, strings, onSelectFeet) { openPicker = null }
        "states" -> MultiSelectDialog(strings.states, IndianTransportConstants.TOP_20_INDIAN_STATES.associate { it.code to it.name },
            sharedFilterState.selectedStates, strings, onSelectStates) { openPicker = null }
        "cities" -> MultiSelectDialog(strings.cities, cityOptions.associateWith { it },
            sharedFilterState.selectedCities, strings, onSelectCities) { openPicker = null }
    }
}

/**
 * The trailing onCall lambda runs the screen's number choice, so the card itself knows nothing
 * about contacts.
 */
@Composable
private fun LoadCard(
    load: LoadListing,
    nowMillis: Long,
    strings: AppStrings,
    onBook: () -> Unit,
    onMarkSharedBooked: (() -> Unit)?,
    onCall: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag("find_load_card_${load.id}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = freightWhitePrimary)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("${load.loadingCity}, ${load.loadingState} → ${load.unloadingCity}, ${load.unloadingState}",
                color = lightTextPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                FeetBadge(load.feet)
                VehicleTypeBadge(load.vehicleType)
                // These labels appear only when their flags are set, so a plain full load shows
                // just the two badges.
                if (load.partLoad) Text("Part load", color = freightAmberText, fontSize = 12.sp)
                if (load.urgent) Text("Urgent", color = freightRedText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Text("${strings.weightTons}: ${load.weightTons} · ${strings.materialType}: ${load.materialType}", color = lightTextSecondary, fontSize = 13.sp)
            Text("${formatInr(load.tripFare)} · ${load.tripKm} km", color = freightBlue, fontWeight = FontWeight.SemiBold)
            // The remaining time uses the same nowMillis as the liveness filter, so the countdown
            // and the card's presence agree.
            Text("Pickup ${load.pickupDate} ${load.pickupTime} · ${timeLeft(load.expiresAtMillis, nowMillis)}", color = lightTextSecondary, fontSize = 12.sp)
            // The source label appears only for shared loads that have a non-blank label.
            if (load.isSharedTransportLoad && load.sharedSourceLabel.isNotBlank()) Text(load.sharedSourceLabel, color = freightGreenText, fontSize = 12.sp)
            if (load.rawMessageNote.isNotBlank()) Text(load.rawMessageNote, color = lightTextSecondary, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onBook, modifier = Modifier.testTag("find_book_${load.id}")) { Text(strings.bookLoad) }
                OutlinedButton(onClick = onCall, modifier = Modifier.testTag("find_call_${load.id}")) { Text(strings.call) }
                if (onMarkSharedBooked != null) TextButton(onClick = onMarkSharedBooked) { Text("Mark booked") }
            }
        }
    }
}

/**
 * Time equal to expiry already reads "Expired". A load expiring 5000 ms after now passes 5000 to
 * formatReverseTimer and appends " left".
 */
internal fun timeLeft(expiresAtMillis: Long, nowMillis: Long): String =
    if (expiresAtMillis > nowMillis) "${SubscriptionManager.formatReverseTimer(expiresAtMillis - nowMillis)} left" else "Expired"

/** Chooser for a contact with two numbers: call or WhatsApp either one. */
@Composable
internal fun CallPickerDialog(name: String, primaryPhone: String, secondaryPhone: String, strings: AppStrings, onDismiss: () -> Unit) {
    // Read during composition so the button lambdas can hand it to DialPhoneLambda and
    // WhatsAppLambda.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(name.ifBlank { strings.call }) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One row per number, primary first. The "+91 " prefix is added only to the
                // displayed text, and the stored number is what the actions receive.
                listOf(primaryPhone, secondaryPhone).forEach { phone ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("+91 $phone", modifier = Modifier.weight(1f))
                        // Each action runs before onDismiss, so the chooser closes after a number
                        // is picked.
                        TextButton(onClick = { DialPhoneLambda(context)(phone); onDismiss() }) { Text(strings.call) }
                        TextButton(onClick = { WhatsAppLambda(context)(phone); onDismiss() }) { Text("WhatsApp") }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(strings.close) } }
    )
}

/** Checkbox list over value → label; Apply hands the ticked values on, Clear hands an empty set. */
@Composable
private fun MultiSelectDialog(
    title: String,
    options: Map<String, String>,
    selected: Set<String>,
    strings: AppStrings,
    onApply: (Set<String>) -> Unit,
    onDismiss: () -> Unit
) {
    // Starts from the caller's selection. Because the caller removes this dialog on close, each
    // opening starts again from the current selection.
    var picked by remember { mutableStateOf(selected) }
    // Apply and Clear both pass a set to onApply and then close. Tapping outside only closes, so
    // the selection stays as it was.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                // Options appear in the map's iteration order, which for the maps built with
                // associate and associateWith is the order of the source list.
                options.forEach { (value, label) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { picked = if (value in picked) picked - value else picked + value },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onCheckedChange is null, so the box only displays the state and the
                        // row's click does the toggling.
                        Checkbox(checked = value in picked, onCheckedChange = null)
                        Text(label, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onApply(picked); onDismiss() }) { Text(strings.apply) } },
        dismissButton = { TextButton(onClick = { onApply(emptySet()); onDismiss() }) { Text(strings.clear) } }
    )
}
