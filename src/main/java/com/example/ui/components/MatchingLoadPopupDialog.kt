/*
 * Shows one matched load in an alert dialog: the route, vehicle and feet badges, a bullet-joined
 * line of whichever optional details are set, the shared source label, then one outlined call
 * button per distinct phone. The dialog holds no state of its own. Closing, viewing loads and
 * calling all go to the caller through the three callbacks, so the caller decides what follows
 * each.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.LoadListing
import com.example.ui.theme.*

/** Popup for a newly seen load that matches the user's filters, with a call button per number. */
@Composable
fun MatchingLoadPopupDialog(
    matchedLoad: LoadListing,
    resolvedPrimaryPhone: String,
    resolvedSecondaryPhone: String,
    onClose: () -> Unit,
    onViewDetails: () -> Unit,
    onCallPhone: (String) -> Unit
) {
    // Numbers are trimmed before blanks are dropped and duplicates removed. A blank secondary
    // number therefore adds no button, and " 9876543210" plus "9876543210" yield one button, not
    // two. The index in each call button's test tag follows this filtered list.
    val phones = listOf(resolvedPrimaryPhone, resolvedSecondaryPhone).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = freightWhitePrimary,
        title = { Text("Matching load found", fontWeight = FontWeight.Bold, color = freightGreenText) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "${matchedLoad.loadingCity} → ${matchedLoad.unloadingCity}",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = lightTextPrimary
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    VehicleTypeBadge(matchedLoad.vehicleType)
                    FeetBadge(matchedLoad.feet)
                }
                // A detail is added only when it carries a value, so zero weight, zero fare and
                // blank material are skipped. The pickup time is appended to the date and trimmed,
                // so a blank time leaves no trailing space. A time with no date is dropped
                // entirely.
                val details = buildList {
                    if (matchedLoad.weightTons > 0.0) add("${matchedLoad.weightTons} t")
                    if (matchedLoad.materialType.isNotBlank()) add(matchedLoad.materialType)
                    if (matchedLoad.tripFare > 0L) add(formatInr(matchedLoad.tripFare))
                    if (matchedLoad.pickupDate.isNotBlank()) add("${matchedLoad.pickupDate} ${matchedLoad.pickupTime}".trim())
                }
                // With no details, the line is left out rather than drawn empty.
                if (details.isNotEmpty()) Text(details.joinToString(" • "), fontSize = 13.sp, color = lightTextSecondary)
                if (matchedLoad.sharedSourceLabel.isNotBlank()) Text(matchedLoad.sharedSourceLabel, fontSize = 12.sp, color = freightBlue)
                phones.forEachIndexed { index, phone ->
                    OutlinedButton(onClick = { onCallPhone(phone) }, modifier = Modifier.testTag("matching_load_call_$index")) {
                        Icon(Icons.Default.Call, contentDescription = null)
                        // The +91 is only shown on the button; onCallPhone receives the trimmed
                        // number without it.
                        Text("  +91 $phone")
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = onViewDetails, modifier = Modifier.testTag("matching_load_view_button")) { Text("View loads") }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Close") }
        }
    )
}
