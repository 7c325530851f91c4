/*
 * Covers the subscription gate's three buttons, the dial and payment helpers, and whether the
 * brand logo draws. Started intents are read back from the activity's Robolectric shadow in the
 * order they were started. The logo is drawn offscreen in an ImageComposeScene and its pixels are
 * then inspected.
 */
package com.example.ui.components

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.SubscriptionManager
import com.example.data.SubscriptionMode
import com.example.data.SubscriptionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SubscriptionAndLinksTest {
    @Test
    fun gateButtonsCallTheirCallbacks() = runComposeUiTest {
        val calls = mutableListOf<String>()
        // A complete expired-trial state; the gate needs it only for display, as the test checks
        // only the callbacks.
        val expired = SubscriptionState(
            mode = SubscriptionMode.TRIAL_EXPIRED, isAdminUnlimited = false, hasActivePass = false,
            isTrialActive = false, isAccessBlocked = true, isMandatoryPassDateActive = false,
            remainingMillis = 0L, expiryMillis = 1L, activePassName = SubscriptionManager.PASS_NAME
        )
        setContent {
            // Callbacks are passed by position as pay, billing and refresh; the recorded order
            // shows that each button calls only its own.
            SubscriptionExpiredGate(expired, { calls += "pay" }, { calls += "billing" }, { calls += "refresh" })
        }
        onNodeWithTag("gate_pay_button").performClick()
        onNodeWithTag("gate_billing_button").performClick()
        onNodeWithTag("gate_refresh_button").performClick()
        assertEquals(listOf("pay", "billing", "refresh"), calls)
    }

    @Test
    fun dialAndPaymentStartTheirIntents() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A tel: URI with ACTION_DIAL opens the dialer without placing the call.
        dialPhone(activity, "9876543210")
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:9876543210", dial.dataString)
        openRazorpayPaymentPage(activity)
        val pay = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pay.action)
        assertEquals(SubscriptionManager.RAZORPAY_PAYMENT_URL, pay.dataString)
    }

    @Test
    fun brandLogoPainterDraws() {
        // The scene has no Android context of its own, so LocalContext is supplied to let
        // painterResource load the drawable.
        val scene = ImageComposeScene(64, 64) {
            CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) {
                Image(painterResource(R.drawable.ic_brand_m_logo), null, Modifier.size(64.dp))
            }
        }
        val pixels = scene.render().toComposeImageBitmap().toPixelMap()
        // Closed once rendered, since only the pixel map is used after this.
        scene.close()
        // Passes if any pixel of the 64 by 64 image has nonzero alpha, meaning the logo drew
        // something.
        assertTrue((0 until 64).any { x -> (0 until 64).any { y -> pixels[x, y].alpha > 0f } })
    }
}
