/*
 * Admin dialog in two stages. While the unlocked flag is false it shows only a passcode field;
 * Unlock hands the text to onVerifyPassword and clears the field. Checking the code is left to the
 * caller, which flips the flag. Once unlocked, one lazy list holds three sections: pending pass
 * requests, all users, and manual phone passes with a grant form. Every action is a callback,
 * disabled while isBusy, and each row's chosen length lives in local Compose state keyed by
 * request id or user id.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.LoadPass
import com.example.data.PassRequest
import com.example.data.SubscriptionManager
import com.example.data.UserProfile
import com.example.ui.theme.*

/**
 * Admin panel behind the VIP passcode. Every Int handed back is a pass length in days, one of
 * SubscriptionManager.PASS_DURATION_OPTIONS.
 */
@Composable
fun VipAccessDialog(
    vipAccessUnlocked: Boolean,
    isBusy: Boolean,
    nowMillis: Long,
    allUsers: List<UserProfile>,
    allRequests: List<PassRequest>,
    allManualPasses: List<LoadPass>,
    onVerifyPassword: (String) -> Unit,
    onApproveRequest: (PassRequest, Int) -> Unit,
    onRejectRequest: (PassRequest) -> Unit,
    onGrantPass: (UserProfile, Int) -> Unit,
    onRemovePass: (UserProfile, Boolean) -> Unit,
    onUnblockUser: (UserProfile) -> Unit,
    onGrantManualPass: (String, Int) -> Unit,
    onDeleteManualPass: (String) -> Unit,
    onLockVipAccess: () -> Unit,
    onClose: () -> Unit
) {
    // The passcode is remembered only while the dialog is composed, and each Unlock press clears
    // it.
    var passcode by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = freightWhitePrimary,
        title = { Text("VIP Access", fontWeight = FontWeight.Bold, color = lightTextPrimary) },
        text = {
            if (!vipAccessUnlocked) {
                OutlinedTextField(
                    value = passcode,
                    onValueChange = { passcode = it },
                    label = { Text("Passcode") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth().testTag("vip_passcode_input")
                )
            } else {
                LazyColumn(modifier = Modifier.heightIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only requests whose status is exactly "PENDING" are listed, and the heading
                    // counts this filtered list, not all requests.
                    val pending = allRequests.filter { it.status == "PENDING" }
                    section("Pass requests (${pending.size})")
                    // The keys carry "r", "u" and "m" prefixes because all three sections share
                    // one lazy list, and their ids could otherwise collide. Section headers are
                    // unkeyed items.
                    items(pending, key = { "r" + it.id }) { req ->
                        var days by remember(req.id) { mutableIntStateOf(req.requestedDays.takeIf { it in SubscriptionManager.PASS_DURATION_OPTIONS } ?: 30) }
                        // The subtitle keeps showing the requested days even when the picker
                        // starts on another value, so the admin sees both.
                        AdminRow(req.ownerName.ifBlank { req.email }, "+91 ${req.phone} • ${req.passName} • ${req.requestedDays} days") {
                            DaysPicker(days, "vip_request_${req.id}") { days = it }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Approval passes the picked length, which may differ from the
                                // length requested.
                                Button(onClick = { onApproveRequest(req, days) }, enabled = !isBusy, modifier = Modifier.testTag("vip_approve_${req.id}")) { Text("Approve") }
                                TextButton(onClick = { onRejectRequest(req) }, enabled = !isBusy) { Text("Reject", color = freightRedText) }
                            }
                        }
                    }
                    section("Users (${allUsers.size})")
                    items(allUsers, key = { "u" + it.uid }) { user ->
                        var days by remember(user.uid) { mutableIntStateOf(30) }
                        // A user counts as holding a pass only while their expiry is after
                        // nowMillis. In the status text, a block outranks a pass.
                        val hasPass = user.subscriptionExpiryMillis > nowMillis
                        val status = when {
                            user.accessBlocked -> "Blocked"
                            hasPass -> "Pass • ${SubscriptionManager.formatReverseTimer(user.subscriptionExpiryMillis - nowMillis)} left"
                            else -> "No pass"
                        }
                        // The title uses the first non-blank of owner name, display name and
                        // email.
                        AdminRow(user.ownerName.ifBlank { user.displayName.ifBlank { user.email } }, "+91 ${user.phone} • $status") {
                            // A blocked user is offered only Unblock. The days picker, Grant and
                            // the remove buttons come back once the block is lifted.
                            if (user.accessBlocked) {
                                Button(onClick = { onUnblockUser(user) }, enabled = !isBusy) { Text("Unblock") }
                            } else {
                                DaysPicker(days, "vip_user_${user.uid}") { days = it }
                                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Button(onClick = { onGrantPass(user, days) }, enabled = !isBusy) { Text("Grant") }
                                    // Remove appears only for a current pass and passes false.
                                    // Remove & block passes true and is offered even when the user
                                    // has no pass.
                                    if (hasPass) TextButton(onClick = { onRemovePass(user, false) }, enabled = !isBusy) { Text("Remove") }
                                    TextButton(onClick = { onRemovePass(user, true) }, enabled = !isBusy) { Text("Remove & block", color = freightRedText) }
                                }
                            }
                        }
                    }
                    section("Manual phone passes (${allManualPasses.size})")
                    item { ManualPassForm(isBusy, onGrantManualPass) }
                    items(allManualPasses, key = { "m" + it.id }) { pass ->
                        val left = pass.expiresAtMillis - nowMillis
                        // Time left is shown only when the pass is flagged active and has not yet
                        // expired; if either fails, the pass reads Inactive.
                        val status = if (pass.active && left > 0L) "${SubscriptionManager.formatReverseTimer(left)} left" else "Inactive"
                        // A pass with a blank phone shows its id after the +91 prefix instead.
                        AdminRow("+91 ${pass.phone.ifBlank { pass.id }}", "${pass.passName} • ${pass.grantedDays} days • $status") {
                            TextButton(onClick = { onDeleteManualPass(pass.id) }, enabled = !isBusy) { Text("Revoke", color = freightRedText) }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (vipAccessUnlocked) {
                Button(onClick = onLockVipAccess, modifier = Modifier.testTag("vip_lock_button")) { Text("Lock") }
            } else {
                Button(
                    onClick = { onVerifyPassword(passcode); passcode = "" },
                    enabled = passcode.isNotBlank() && !isBusy,
                    modifier = Modifier.testTag("vip_unlock_button")
                ) { Text("Unlock") }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Close") } }
    )
}

/**
 * A section header is a plain lazy item: a divider above a blue title.
 */
private fun LazyListScope.section(title: String) = item {
    Column {
        HorizontalDivider(color = lightBorder)
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = freightBlue)
    }
}

@Composable
private fun AdminRow(title: String, subtitle: String, actions: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = lightTextPrimary)
        Text(subtitle, fontSize = 11.sp, color = lightTextSecondary)
        actions()
    }
}

@Composable
private fun DaysPicker(selected: Int, tagPrefix: String, onSelect: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Draws one chip per option and selects the one equal to the current value. If the value
        // is not an option, no chip is selected.
        SubscriptionManager.PASS_DURATION_OPTIONS.forEach { d ->
            FilterChip(
                selected = d == selected,
                onClick = { onSelect(d) },
                label = { Text("$d days") },
                modifier = Modifier.testTag("${tagPrefix}_days_$d")
            )
        }
    }
}

@Composable
private fun ManualPassForm(isBusy: Boolean, onGrant: (String, Int) -> Unit) {
    // This state lives inside a lazy item. It survives recomposition but resets if the item
    // scrolls away and is disposed.
    var phone by remember { mutableStateOf("") }
    var days by remember { mutableIntStateOf(30) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it.filter(Char::isDigit).take(10) },
            label = { Text("Phone number") },
            prefix = { Text("+91 ") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth()
        )
        DaysPicker(days, "vip_manual") { days = it }
        // Granting needs exactly ten digits and no busy operation. The phone is cleared after it
        // is handed on, but the chosen length stays.
        Button(onClick = { onGrant(phone, days); phone = "" }, enabled = phone.length == 10 && !isBusy) { Text("Grant phone pass") }
    }
}
