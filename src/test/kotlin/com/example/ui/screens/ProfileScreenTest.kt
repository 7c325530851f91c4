/*
 * Drives ProfileScreen on a real LoadMarketViewModel, checking profile save and the pass request,
 * then the VIP button and Google sign-in and sign-out. The screen's inputs are collected from the
 * view model's flows, and its callbacks call view-model methods. Google sign-in and sign-out go
 * through GoogleAuthHelper on the view model's scope. The account offered at sign-in comes from
 * the loadmarket.google.account system property, which a test sets and @After clears so it does
 * not carry into later tests.
 */
package com.example.ui.screens

import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.*
import androidx.credentials.CredentialManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.*
import com.example.ui.LoadMarketViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Profile on the real view model, its repository on the in-memory Firestore. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ViewModelStore()
    private val credentials = CredentialManager.create(app)
    private val vm by lazy { ViewModelProvider.create(store, viewModelFactory {
        initializer {
            // Built inside the initializer, so each view model gets a Firestore instance named
            // with a fresh UUID.
            val repo = LoadMarketRepository(FirebaseFirestore.getInstance("profile-${UUID.randomUUID()}"))
            LoadMarketViewModel(app, repo, SharedTransportRepository(""), MapplsService(app))
        }
    })[LoadMarketViewModel::class] }

    @Before fun signOut() = Firebase.auth.signOut()
    @After fun clear() = store.clear().also { System.clearProperty("loadmarket.google.account") }

    /**
     * Five rounds of main-looper draining and Compose idle waits, so view-model writes reach the
     * flows and the screen recomposes.
     */
    private fun ComposeUiTest.settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); waitForIdle() }

    private fun ComposeUiTest.show() = vm.let { vm -> setContent {
        ProfileScreen(
            vm.userProfile.collectAsState().value, vm.myPassRequest.collectAsState().value,
            vm.subscriptionState.collectAsState().value, vm.isBusy.collectAsState().value, false,
            vm.firebaseUserEmail.collectAsState().value, LocalizationManager.stringsFor("en"),
            vm::saveProfile, {}, vm::requestOneMonthPass, vm::openVipAccess,
            { GoogleAuthHelper.onGoogleSignInClicked(app, credentials, vm.viewModelScope, vm::onGoogleAuthUpdated, {}, {}) },
            { vm.prepareSignOut(); GoogleAuthHelper.signOut(credentials, vm.viewModelScope) {} }
        )
    } }.also { settle() }

    @Test
    fun saveLocksTheProfileAndARequestShowsPending() = runComposeUiTest {
        show()
        onNodeWithTag("profile_owner_name_input").performTextInput("Ravi Transport")
        // Nine digits once the hyphen is dropped, so save stays disabled; the extra 0 makes ten
        // digits, and the phone is stored as 9876543210 without the hyphen.
        onNodeWithTag("profile_phone_input").performTextInput("98765-4321")
        onNodeWithTag("save_profile_button").assertIsNotEnabled()
        onNodeWithTag("profile_phone_input").performTextInput("0")
        onNodeWithTag("save_profile_button").performClick().also { settle() }
        assertEquals("9876543210", vm.userProfile.value?.phone)
        // After saving, the save button is gone and the name field keeps its text but no longer
        // accepts input.
        onNodeWithTag("save_profile_button").assertDoesNotExist()
        onNodeWithTag("profile_owner_name_input").assert(hasText("Ravi Transport") and !hasSetTextAction())
        onNodeWithTag("request_load_pass_button").performClick().also { settle() }
        // A pass request shows the pending card and disables a second request.
        onNodeWithTag("profile_pass_pending_card").assertExists()
        onNodeWithTag("request_load_pass_button").assertIsNotEnabled()
    }

    @Test
    fun vipButtonOpensVipAccessAndGoogleSignsInAndOut() = runComposeUiTest {
        show()
        onNodeWithTag("profile_vip_access_button").performClick()
        assertTrue(vm.showVipAccessDialog.value)
        // The credential manager answers a Google ID request with this address; with the property
        // unset it throws NoCredentialException.
        System.setProperty("loadmarket.google.account", "ravi@mail.example")
        onNodeWithTag("profile_google_signin_button").performClick().also { settle() }
        onNodeWithText("ravi@mail.example").assertExists()
        // Signing out empties firebaseUserEmail and brings the sign-in button back.
        onNodeWithTag("profile_google_signout_button").performClick().also { settle() }
        onNodeWithTag("profile_google_signin_button").assertExists()
        assertEquals("", vm.firebaseUserEmail.value)
    }
}
