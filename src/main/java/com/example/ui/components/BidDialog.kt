/*
 * Shows the bid form for one load and hands a checked amount, a trimmed driver name and the phone
 * digits to the caller. The text fields filter input as it is typed, and the amount is parsed
 * again on every recomposition. The submit button is enabled only while the parsed amount is in
 * range and no write is running. Closing and submitting are left to the caller's callbacks; the
 * dialog holds no state beyond its three fields.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.LoadListing
import com.example.data.UserProfile
import com.example.ui.theme.*

/**
 * Bid form for one load: amount in rupees plus the driver's name and phone, prefilled from the
 * profile. Submit is enabled for a whole amount of 1 to 10,000,000, the range the repository takes.
 */
@Composable
fun BidDialog(
    targetListing: LoadListing,
    userProfile: UserProfile?,
    isBusy: Boolean,
    onClose: () -> Unit,
    onSubmit: (amount: Long, driverName: String, driverPhone: String) -> Unit
) {
    // Field state is keyed on the load id, so opening the dialog for another load starts fresh.
    // For the same load, the profile prefill is taken once, and later profile changes do not
    // overwrite edits.
    var amount by remember(targetListing.id) { mutableStateOf("") }
    var driverName by remember(targetListing.id) { mutableStateOf(userProfile?.ownerName.orEmpty()) }
    var driverPhone by remember(targetListing.id) { mutableStateOf(userProfile?.phone.orEmpty()) }
    // Eight digits can reach 99,999,999, so the range check still matters: "20000000" or "0" gives
    // null and a disabled button.
    val amountValue = amount.toLongOrNull()?.takeIf { it in 1L..10_000_000L }

    // Tapping outside the dialog or pressing back calls onClose, the same as Cancel.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = freightWhitePrimary,
        title = {
            Text(
                "${targetListing.loadingCity} → ${targetListing.unloadingCity}",
                fontWeight = FontWeight.Bold,
                color = lightTextPrimary
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    VehicleTypeBadge(targetListing.vehicleType)
                    FeetBadge(targetListing.feet)
                }
                // A zero fare hides the posted-fare line.
                if (targetListing.tripFare > 0L) {
                    Text("Posted fare ${formatInr(targetListing.tripFare)}", fontSize = 13.sp, color = lightTextSecondary)
                }
                OutlinedTextField(
                    value = amount,
                    onValueChange = { amount = it.filter(Char::isDigit).take(8) },
                    label = { Text("Your bid amount") },
                    prefix = { Text("₹ ") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth().testTag("bid_amount_input")
                )
                // The name is capped at 100 characters while typing and trimmed only on submit.
                OutlinedTextField(
                    value = driverName,
                    onValueChange = { driverName = it.take(100) },
                    label = { Text("Driver name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("bid_driver_name_input")
                )
                // Only digits are kept, at most 10. The +91 prefix is for display only and is not
                // part of the submitted value.
                OutlinedTextField(
                    value = driverPhone,
                    onValueChange = { driverPhone = it.filter(Char::isDigit).take(10) },
                    label = { Text("Driver phone") },
                    prefix = { Text("+91 ") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth().testTag("bid_driver_phone_input")
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { amountValue?.let { onSubmit(it, driverName.trim(), driverPhone) } },
                enabled = amountValue != null && !isBusy,
                modifier = Modifier.testTag("bid_submit_button")
            ) { Text(if (isBusy) "Sending…" else "Submit bid") }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Cancel") }
        }
    )
}
