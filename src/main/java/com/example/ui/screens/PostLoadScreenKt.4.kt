package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.IndianTransportConstants
import com.example.ui.theme.freightOffWhite
import com.example.ui.theme.lightBorder

/**
 * Checks run in order and stop at the first failure, so at most one message is shown per attempt,
 * and nothing is published unless every check passes.
 */
fun ColumnScope.submitPostLoad(
    onShowMessage: (String) -> Unit,
    onPublishLoad: (String, String, String, String, Double?, Double?, String, String, String, Double?, Double?, String, String, Double, String, Long?, Int?, String, String, String, String, () -> Unit) -> Unit,
    loadingCityDelegate: MutableState<String>,
    loadingStateDelegate: MutableState<String>,
    unloadingCityDelegate: MutableState<String>,
    unloadingStateDelegate: MutableState<String>,
    tripKmTextDelegate: MutableState<String>,
    
    effectiveLoadCoords: Pair<Double, Double>?,
    effectiveUnloadCoords: Pair<Double, Double>?,
    weightTonsTextDelegate: MutableState<String>,
    tripFareTextDelegate: MutableState<String>,
    contactPhoneDelegate: MutableState<String>,
    secondaryPhoneDelegate: MutableState<String>,
    posterNameDelegate: MutableState<String>,
    loadingDistrictDelegate: MutableState<String>,
    loadingLatDelegate: MutableState<Double?>,
    loadingLngDelegate: MutableState<Double?>,
    unloadingDistrictDelegate: MutableState<String>,
    unloadingLatDelegate: MutableState<Double?>,
    unloadingLngDelegate: MutableState<Double?>,
    vehicleTypeDelegate: MutableState<String>,
    feetDelegate: MutableState<String>,
    materialTypeDelegate: MutableState<String>,
    pickupDateDelegate: MutableState<String>,
    todayStr: String,
    pickupTimeDelegate: MutableState<String>,
    oneHourLaterStr: String,
    showManualKmDelegate: MutableState<Boolean>,
    showCustomMaterialDelegate: MutableState<Boolean>,
    isInOneHourSelectedDelegate: MutableState<Boolean>
) {
    val lCity = loadingCityDelegate.value.trim()
    // The check below only accepts a result of exactly two characters, so a blank or unresolved
    // state blocks publishing.
    val lState = IndianTransportConstants.toStateCode(loadingStateDelegate.value)
    val uCity = unloadingCityDelegate.value.trim()
    val uState = IndianTransportConstants.toStateCode(unloadingStateDelegate.value)
    val enteredKmText = tripKmTextDelegate.value.toIntOrNull()
    // A typed kilometre value always wins over the straight-line estimate. If either coordinate
    // pair is missing and nothing usable is typed, this becomes 0, which the range check below
    // rejects, so the user must enter kilometres by hand.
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
    // Blank or non-numeric text becomes 0.0, and no check below rejects a zero weight.
    val weight = weightTonsTextDelegate.value.toDoubleOrNull() ?: 0.0
    // The fare must parse as a whole number, so text such as "1500.50" or "1,500" becomes 0. Like
    // weight, a zero fare is not rejected.
    val fare = tripFareTextDelegate.value.toLongOrNull() ?: 0L

    // Validation
    if (lCity.isBlank() || lState.length != 2) {
        onShowMessage("Tap Loading From to pick origin city.")
        return
    }
    if (uCity.isBlank() || uState.length != 2) {
        onShowMessage("Tap Unloading To to pick destination city.")
        return
    }
    // Both bounds are inclusive, so 1 and 10000 pass while 0 and 10001 fail. A blank km field with
    // no coordinates lands here as 0.
    if (finalKmToUse !in 1..10000) {
        onShowMessage("Confirm Trip Kilometers (1..10000).")
        return
    }
    val contactPh = contactPhoneDelegate.value
    // This needs exactly ten ASCII digits. Text like "+91 98765 43210", spaces or a leading
    // country code all fail.
    if (!contactPh.matches(Regex("^[0-9]{10}$"))) {
        onShowMessage("Enter a valid 10-digit Mobile Number.")
        return
    }
    val secondPh = secondaryPhoneDelegate.value
    // An empty secondary number is allowed, but whitespace-only text is not empty, so it fails the
    // digit check.
    if (secondPh.isNotEmpty() && !secondPh.matches(Regex("^[0-9]{10}$"))) {
        onShowMessage("Secondary Mobile Number must be 10 digits.")
        return
    }

    // This does not run here. It is handed to onPublishLoad, so the form is cleared only if that
    // callback invokes it. Weight and fare reset to "1", not blank. The contact phone and poster
    // name are left as they were.
    val onResetAction = {
        loadingCityDelegate.value = ""
        loadingDistrictDelegate.value = ""
        loadingStateDelegate.value = ""
        loadingLatDelegate.value = null
        loadingLngDelegate.value = null
        
        unloadingCityDelegate.value = ""
        unloadingDistrictDelegate.value = ""
        unloadingStateDelegate.value = ""
        unloadingLatDelegate.value = null
        unloadingLngDelegate.value = null
        
        tripKmTextDelegate.value = ""
        showManualKmDelegate.value = false
        
        vehicleTypeDelegate.value = "Select Vehicle"
        feetDelegate.value = ""
        
        weightTonsTextDelegate.value = "1"
        tripFareTextDelegate.value = "1"
        
        materialTypeDelegate.value = "General Freight"
        showCustomMaterialDelegate.value = false
        
        pickupDateDelegate.value = todayStr
        pickupTimeDelegate.value = oneHourLaterStr
        
        isInOneHourSelectedDelegate.value = false
        secondaryPhoneDelegate.value = ""
    }

    // The arguments are positional, and many neighbouring parameters are Strings, so a swapped
    // pair still compiles. Keep the order in step with the onPublishLoad type. A blank district
    // falls back to the city name, and blank feet becomes "20 ft".
    onPublishLoad(
        posterNameDelegate.value.trim(),
        lCity,
        loadingDistrictDelegate.value.trim().ifBlank { lCity },
        lState,
        loadingLatDelegate.value,
        loadingLngDelegate.value,
        uCity,
        unloadingDistrictDelegate.value.trim().ifBlank { uCity },
        uState,
        unloadingLatDelegate.value,
        unloadingLngDelegate.value,
        vehicleTypeDelegate.value,
        feetDelegate.value.ifBlank { "20 ft" },
        weight,
        materialTypeDelegate.value.trim().ifBlank { "General Freight" },
        fare,
        finalKmToUse,
        pickupDateDelegate.value.ifBlank { todayStr },
        pickupTimeDelegate.value.ifBlank { oneHourLaterStr },
        contactPhoneDelegate.value,
        secondaryPhoneDelegate.value,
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
    onClear: () -> Unit
) {
    // Both city and state code are required. A city with no state still shows the placeholder and
    // hides the clear button.
    val hasValue = city.isNotBlank() && stateCode.isNotBlank()
    val bgColor = if (hasValue) accentBg.copy(alpha = 0.50f) else freightOffWhite
    val shape = RoundedCornerShape(14.dp)
    val borderStroke = BorderStroke(
        width = if (hasValue) 1.5.dp else 1.dp,
        color = if (hasValue) dotColor.copy(alpha = 0.45f) else lightBorder
    )

    // The whole card opens the picker. The clear button sits inside it and handles its own tap.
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
                if (hasValue) {
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .background(dotColor, CircleShape)
                    )
                } else {
                    // This has no content description because the label and placeholder text
                    // already describe the button.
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

                if (hasValue) {
                    Text(
                        text = city,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontWeight = FontWeight.Black,
                            fontSize = 15.5.sp
                        ),
                        color = Color.Black
                    )
                    // This line is limited to one line with ellipsis, so long district names
                    // cannot push the card taller.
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

            // The clear button is shown only once an endpoint is chosen. An empty endpoint has
            // nothing to clear.
            if (hasValue) {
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
