package com.example.ui.screens

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.*
import com.example.data.*
import com.example.ui.components.openRazorpayPaymentPage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    private val trial = SubscriptionState(SubscriptionMode.TRIAL_ACTIVE, false, false, true, false, false, 1L, 1L, "")
    private var profile by mutableStateOf<UserProfile?>(null)
    private var request by mutableStateOf<PassRequest?>(null)
    private var email by mutableStateOf("")
    private var authBusy by mutableStateOf(false)
    private val calls = mutableListOf<String>()

    private fun ComposeUiTest.show(onBuyPass: () -> Unit = {}) = setContent {
        ProfileScreen(
            profile, request, trial, isBusy = false, isAuthBusy = authBusy, signedInEmail = email,
            strings = LocalizationManager.stringsFor("en"),
            onSaveProfile = { name, phone -> profile = UserProfile(ownerName = name, phone = phone, profileSaved = true) },
            onBuyPassRazorpay = onBuyPass,
            onRequestOneMonthPass = { request = PassRequest(status = "PENDING") },
            onOpenVipAccess = { calls += "vip" },
            onGoogleSignInClick = { calls += "in"; email = "ravi@example.com" },
            onGoogleSignOutClick = { calls += "out"; email = "" }
        )
    }

    @Test
    fun saveLocksTheProfileAndARequestShowsPending() = runComposeUiTest {
        show()
        onNodeWithTag("profile_owner_name_input").performTextInput("Ravi Transport")
        onNodeWithTag("profile_phone_input").performTextInput("98765-4321")
        onNodeWithTag("save_profile_button").assertIsNotEnabled()
        onNodeWithTag("profile_phone_input").performTextInput("0")
        onNodeWithTag("save_profile_button").performClick()
        assertEquals("9876543210", profile?.phone)
        onNodeWithTag("save_profile_button").assertDoesNotExist()
        onNodeWithTag("profile_owner_name_input").assert(hasText("Ravi Transport") and !hasSetTextAction())
        onNodeWithTag("request_load_pass_button").performClick()
        onNodeWithTag("profile_pass_pending_card").assertExists()
        onNodeWithTag("request_load_pass_button").assertIsNotEnabled()
    }

    @Test
    fun buyPassOpensThePaymentPage() = runComposeUiTest {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        profile = UserProfile(ownerName = "Ravi", phone = "9876543210", profileSaved = true)
        show { openRazorpayPaymentPage(activity) }
        onNodeWithTag("buy_pass_button").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(SubscriptionManager.RAZORPAY_PAYMENT_URL, intent.dataString)
    }

    @Test
    fun vipButtonAndGoogleSignInAndSignOut() = runComposeUiTest {
        show()
        onNodeWithTag("profile_vip_access_button").performClick()
        onNodeWithTag("profile_google_signin_button").performClick()
        onNodeWithText("ravi@example.com").assertExists()
        onNodeWithTag("profile_google_signout_button").performClick()
        authBusy = true
        onNodeWithTag("profile_google_signin_button").assertIsNotEnabled()
        assertEquals(listOf("vip", "in", "out"), calls)
    }
}
