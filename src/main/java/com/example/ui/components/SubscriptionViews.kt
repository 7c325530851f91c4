/*
 * Two subscription views driven by SubscriptionState: a one-line status strip and a full-screen
 * gate. The strip maps the mode to a colour pair and a text, shows Pay now unless the mode is
 * admin-unlimited or an active pass, and always offers refresh. The gate shows a lock, the reason,
 * the end time when it is known, and buttons for payment, billing and refresh. Neither view
 * changes state; each only calls the callbacks it is given.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.SubscriptionManager
import com.example.data.SubscriptionMode
import com.example.data.SubscriptionState
import com.example.ui.theme.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One line under the app bar: the pass or trial with its countdown, pay now while unpaid, retry. */
@Composable
fun SubscriptionStatusStrip(state: SubscriptionState, onPayNow: () -> Unit, onRetry: () -> Unit) {
    // Only these two modes count as paid. Every other mode, the active trial included, shows the
    // Pay now button.
    val paid = state.mode == SubscriptionMode.ADMIN_UNLIMITED || state.mode == SubscriptionMode.ACTIVE_PASS
    // Green for the paid modes, amber for an active trial, and red for anything else, such as an
    // expired trial or blocked access.
    val (bg, fg) = when {
        paid -> freightGreenSoft to freightGreenText
        state.mode == SubscriptionMode.TRIAL_ACTIVE -> FreightAmberContainer to freightAmberText
        else -> freightRedSoft to freightRedText
    }
    // Modes without their own branch, such as an active pass or trial, show the pass name with the
    // remaining time from formatReverseTimer. The admin mode shows only the name, with no
    // countdown.
    val text = when (state.mode) {
        SubscriptionMode.ADMIN_UNLIMITED -> state.activePassName
        SubscriptionMode.ACCESS_BLOCKED -> "Access blocked"
        SubscriptionMode.TRIAL_EXPIRED -> "Trial ended • ${state.activePassName} needed"
        else -> "${state.activePassName} • ${SubscriptionManager.formatReverseTimer(state.remainingMillis)} left"
    }
    Row(
        modifier = Modifier.fillMaxWidth().background(bg).padding(start = 12.dp).testTag("subscription_status_strip"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the text take whatever space the buttons leave. maxLines = 1 keeps the
        // strip to a single line when the text runs long.
        Text(text, modifier = Modifier.weight(1f), color = fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (!paid) {
            TextButton(onClick = onPayNow, modifier = Modifier.testTag("subscription_pay_now_button")) {
                Text("Pay now", color = fg, fontWeight = FontWeight.Bold)
            }
        }
        IconButton(onClick = onRetry, modifier = Modifier.testTag("subscription_retry_button")) {
            Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = fg)
        }
    }
}

/** Full-screen block while access is blocked: what ended, then payment, billing tab and refresh. */
@Composable
fun SubscriptionExpiredGate(
    subscription: SubscriptionState,
    onOpenPayment: () -> Unit,
    onSelectBilling: () -> Unit,
    onRefresh: () -> Unit
) {
    // Blocked users get a different heading and no end date; any other state is treated as
    // expired.
    val blocked = subscription.mode == SubscriptionMode.ACCESS_BLOCKED
    Column(
        modifier = Modifier.fillMaxSize().background(freightWhitePrimary).padding(24.dp).testTag("subscription_expired_gate"),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = freightRedText, modifier = Modifier.size(48.dp))
        Text(
            if (blocked) "Access blocked" else "Your free trial or pass has expired",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = lightTextPrimary,
            textAlign = TextAlign.Center
        )
        // The range 1..now shows the date only for an expiry that is set and already past. Zero
        // means unset, and a future expiry would wrongly read as ended.
        if (!blocked && subscription.expiryMillis in 1..System.currentTimeMillis()) {
            Text(
                "Ended on " + SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(Date(subscription.expiryMillis)),
                fontSize = 13.sp,
                color = freightRedText
            )
        }
        Text(
            "Buy ${subscription.activePassName} to keep finding, posting and bidding on loads. " +
                "Your pass is activated once the payment is verified.",
            fontSize = 14.sp,
            color = lightTextSecondary,
            textAlign = TextAlign.Center
        )
        // Each button only hands off to its callback; the gate stays up until the caller's state
        // stops selecting it.
        Button(onClick = onOpenPayment, modifier = Modifier.fillMaxWidth().testTag("gate_pay_button")) { Text("Pay with Razorpay") }
        OutlinedButton(onClick = onSelectBilling, modifier = Modifier.fillMaxWidth().testTag("gate_billing_button")) { Text("Billing & pass details") }
        TextButton(onClick = onRefresh, modifier = Modifier.testTag("gate_refresh_button")) { Text("Refresh status") }
    }
}
