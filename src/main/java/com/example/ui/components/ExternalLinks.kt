package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.SubscriptionManager

/** The app's WhatsApp channel; a placeholder like SubscriptionManager.RAZORPAY_PAYMENT_URL. */
const val WHATSAPP_CHANNEL_URL = "https://whatsapp.com/channel/PLACEHOLDER"

/** Opens the dialer with the number filled in; ACTION_DIAL needs no CALL_PHONE permission. */
fun dialPhone(context: Context, phone: String) =
    start(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.trim()}")))

/** Opens a WhatsApp chat with the Indian (+91) ten-digit number. */
fun openWhatsApp(context: Context, phone: String) =
    view(context, "https://wa.me/91${SubscriptionManager.normalizePhone10Digits(phone)}")

/**
 * Opens the hosted payment page in the browser. Nothing comes back to the app: a pass is
 * activated only by a VIP approval or grant.
 */
fun openRazorpayPaymentPage(context: Context) = view(context, SubscriptionManager.RAZORPAY_PAYMENT_URL)

fun openWhatsAppChannel(context: Context) = view(context, WHATSAPP_CHANNEL_URL)

/** WhatsApp logo, tinted with the content colour of the button it sits in. */
@Composable
fun WhatsAppChannelIcon() {
    Icon(
        painter = painterResource(id = R.drawable.ic_whatsapp),
        contentDescription = "WhatsApp channel",
        modifier = Modifier.size(24.dp)
    )
}

private fun view(context: Context, url: String) = start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

private fun start(context: Context, intent: Intent) = context.startActivity(intent)
