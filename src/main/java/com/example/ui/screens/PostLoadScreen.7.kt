package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.MapplsService
import com.example.data.PlaceSuggestion
import com.example.ui.theme.freightBlue
import com.example.ui.theme.freightOffWhite
import com.example.ui.theme.lightBorder
import com.example.ui.theme.lightTextPrimary
import com.example.ui.theme.lightTextSecondary

/**
 * List order sets the chip order.
 */
private val QUICK_CITY_NAMES = listOf(
    "Bengaluru", "Mumbai", "Chennai", "Hyderabad", "Pune", "Delhi",
    "Ahmedabad", "Kolkata", "Bhiwandi", "Hosur", "Surat", "Nagpur"
)

/**
 * All state is held by the caller in MutableStates; this composable only reads and writes them and
 * never starts a search, so searchingState and suggestionsState must be updated by whoever watches
 * queryState.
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
    // The 440 to 640 dp range keeps the sheet from collapsing when only chips or a short list
    // show, and imePadding lifts the content above the keyboard while the field is focused.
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
                // Any target other than LOADING gets the unloading title.
                Text(
                    text = if (target == PickerTarget.LOADING) "Select Loading Location" else "Select Unloading Location",
                    color = lightTextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                // Only this subtitle depends on isMapplsConfigured; the chips always come from the
                // built-in hub list.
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

        // The query is read once here, and the clear icon and the threshold below both use this
        // same value.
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
                    // Clearing empties the query, which drops it under the two-character threshold
                    // and brings the hub chips back.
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
            // This only flips visibility; it neither clears the manual fields nor touches the
            // search.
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
            // The form's values live in the hoisted states, so text typed there is kept when the
            // panel is hidden and shown again.
            ManualLocationForm(manualCityState, manualStateState, onApplyManual, manualDistrictState, target, this)
        }

        // Below two non-blank characters the hub chips replace the results, whatever
        // suggestionsState holds; for example, " a " trims to "a", length 1, so the chips show.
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
                // Each name is looked up case-insensitively in
                // MapplsService.INDIAN_HUB_SUGGESTIONS, and a name with no match is skipped
                // without a chip, so a city added to QUICK_CITY_NAMES appears only if that list
                // also has it.
                QUICK_CITY_NAMES.forEach { cityName ->
                    val match = MapplsService.INDIAN_HUB_SUGGESTIONS.find { it.city.equals(cityName, ignoreCase = true) }
                    if (match != null) {
                        Surface(
                            modifier = Modifier.clickable { onSelectSuggestion(match) },
                            shape = RoundedCornerShape(14.dp),
                            color = freightOffWhite,
                            border = BorderStroke(1.dp, lightBorder)
                        ) {
                            // The label shows the city followed by its state code in parentheses.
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
            // This is reached only with a query of two or more characters, no search running and
            // an empty list; while a search is still running with no results, the empty list below
            // shows under the progress bar instead of this message.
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
            // weight with fill = false lets the list take at most the height left inside the 640
            // dp cap and shrink to its content when short; without a bounded height here the
            // LazyColumn could not be measured inside the Column.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false),
                contentPadding = PaddingValues(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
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
                                // The address is limited to one line so every row keeps the same
                                // height.
                                Text(
                                    text = suggestion.address,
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
