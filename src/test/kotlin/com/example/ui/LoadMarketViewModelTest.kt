/*
 * Runs LoadMarketViewModel under Robolectric against a Firestore instance with a random name,
 * drives its public actions and reads its state flows. The main looper is idled after each step so
 * that posted work and listener callbacks run before any assertion. Stored preferences are checked
 * by building a second view model, which reads them when it is created. Firebase auth is signed
 * out before each test so each starts anonymous, and every ViewModelStore is cleared afterwards.
 */
package com.example.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.credentials.CredentialManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.GoogleAuthHelper
import com.example.data.LoadListing
import com.example.data.LoadMarketRepository
import com.example.data.MapplsService
import com.example.data.SharedFilterState
import com.example.data.SharedTransportRepository
import com.example.data.SubscriptionMode
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoadMarketViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A random instance name keeps each test's loads, bids and passes apart.
     */
    private val repository = LoadMarketRepository(FirebaseFirestore.getInstance("vm-test-${UUID.randomUUID()}"))
    private val stores = mutableListOf<ViewModelStore>()

    @Before
    fun signOut() = Firebase.auth.signOut()

    @After
    fun clear() {
        stores.forEach { it.clear() }
        // Removes the account property that the Google sign-in test sets, so later tests see none.
        System.clearProperty("loadmarket.google.account")
    }

    /**
     * Runs everything queued on the Robolectric main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun newViewModel(): LoadMarketViewModel {
        val store = ViewModelStore().also { stores += it }
        val factory = viewModelFactory {
            initializer { LoadMarketViewModel(app, repository, SharedTransportRepository(""), MapplsService(app)) }
        }
        // Idles so the view model's startup work has settled before it is returned.
        return ViewModelProvider.create(store, factory)[LoadMarketViewModel::class].also { idle() }
    }

    /**
     * Publishes a load from city to Delhi and returns its id; getOrThrow fails the test on an
     * error.
     */
    private fun publish(carrierId: String, city: String = "Pune", body: String = "Open", feet: String = "20 FT") =
        runBlocking {
            repository.publishLoad(
                carrierId, "Poster", "9876543210", "", city, city, "MH", "Delhi", "Delhi", "DL",
                body, feet, 10.0, "Steel", 40000L, 1400, "", "", 18.5, 73.8
            ).getOrThrow()
        }.also { idle() }

    private fun load(city: String, state: String, body: String, feet: String) =
        LoadListing(id = city, loadingCity = city, loadingState = state, vehicleType = body, feet = feet)

    /**
     * Waits for the next snackbar message; if none is ever sent it blocks.
     */
    private fun nextMessage(vm: LoadMarketViewModel) = runBlocking { vm.snackbarEvents.first() }

    @Test
    fun filtersPersistAndFilterLoadsAppliesEachCriterion() {
        val vm = newViewModel()
        vm.updateSelectedCities(setOf("Pune"))
        vm.updateSelectedFeet(setOf("20"))
        vm.updateSelectedBodyType("Open")
        vm.updateSelectedStates(setOf("MH"))
        // The query is set here, but the second view model expects an empty one, so the search
        // query is not kept while the other filters are.
        vm.updateSearchQuery("pun")
        assertEquals(
            SharedFilterState("", setOf("20"), "Open", setOf("MH"), setOf("Pune")),
            newViewModel().sharedFilters.value
        )

        val pune = load("Pune", "MH", "Open", "20 FT")
        val loads = listOf(
            pune, load("Nashik", "MH", "Open", "20 FT"), load("Pune2", "KA", "Open", "20 FT"),
            load("Pune", "MH", "Container", "20 FT"), load("Pune", "MH", "Open", "32 FT")
        )
        // Only pune passes: Nashik fails the city, Pune2 fails the city and state, Container fails
        // the body and 32 FT fails the feet.
        assertEquals(listOf(pune), vm.filterLoads(loads, vm.sharedFilters.value))
        // "PUN" matches Pune but not Nashik, so the search ignores case.
        assertEquals(listOf(pune), vm.filterLoads(loads.take(2), SharedFilterState(searchQuery = "PUN")))
        // An empty filter keeps every load in its order.
        assertEquals(loads, vm.filterLoads(loads, SharedFilterState()))

        vm.clearFilters()
        assertEquals(SharedFilterState(), newViewModel().sharedFilters.value)
    }

    @Test
    fun languagePersists() {
        newViewModel().setLanguage("mr")
        assertEquals("mr", newViewModel().languageCode.value)
    }

    @Test
    fun submitBidPlacesTheBidAndClosesTheDialogAndARefusedBidShowsItsMessage() {
        val vm = newViewModel()
        val othersLoadId = publish("poster-1")
        // Reads the published listing back from the market so it carries its stored fields.
        val othersLoad = runBlocking { repository.observeAllMarketplaceLoads().first() }.single { it.id == othersLoadId }

        vm.onBookLoadOrBidClicked(othersLoad)
        vm.submitBid(othersLoad, 38000L, "Ravi", "98765 43210")
        idle()
        // A successful bid clears the dialog target, adds the bid and ends the busy state; the
        // success message is consumed so the next read sees only the refusal.
        assertNull(vm.bidTargetLoad.value)
        assertEquals(listOf(38000L), vm.myBids.value.map { it.bidAmount })
        assertFalse(vm.isBusy.value)
        nextMessage(vm)

        // Giving the load the user's own carrier id makes it their own load.
        val ownLoad = othersLoad.copy(posterUid = vm.carrierId)
        vm.onBookLoadOrBidClicked(ownLoad)
        vm.submitBid(ownLoad, 38000L, "Ravi", "9876543210")
        idle()
        assertEquals("You cannot bid on your own load.", nextMessage(vm))
        // A refused bid leaves the dialog open on the same load.
        assertEquals(ownLoad, vm.bidTargetLoad.value)
    }

    @Test
    fun selectTabClosesTheDashboard() {
        val vm = newViewModel()
        vm.openDashboard()
        vm.selectTab(2)
        assertEquals(2, vm.selectedTab.value)
        assertFalse(vm.showDashboard.value)
    }

    @Test
    fun wrongVipPasscodeStaysLocked() {
        val vm = newViewModel()
        vm.openVipAccess()
        vm.unlockVipAccess("1234")
        assertFalse(vm.vipAccessUnlocked.value)
        assertEquals("Incorrect VIP passcode.", nextMessage(vm))
    }

    @Test
    fun newUserIsTrialExpiredUntilAPassIsGranted() {
        val vm = newViewModel()
        assertEquals(SubscriptionMode.TRIAL_EXPIRED, vm.subscriptionState.value.mode)
        assertTrue(vm.subscriptionState.value.isAccessBlocked)

        // Granted after the view model exists, so the change reaches it through its listener once
        // the looper idles.
        runBlocking { repository.grantUserPass("admin", vm.userProfile.value!!, 30).getOrThrow() }
        idle()
        assertEquals(SubscriptionMode.ACTIVE_PASS, vm.subscriptionState.value.mode)
        assertFalse(vm.subscriptionState.value.isAccessBlocked)
    }

    @Test
    fun newMatchingLoadNotifiesOnceAndSetsThePopupButOwnLoadDoesNot() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val vm = newViewModel() // its first list of loads is the baseline
        // From here only loads from Pune match.
        vm.updateSelectedCities(setOf("Pune"))
        idle()

        // A matching load posted by the user raises neither a notification nor the popup.
        publish(vm.carrierId)
        assertEquals(0, notifications.allNotifications.size)
        assertNull(vm.matchingLoadPopup.value)

        // Nashik fails the city filter; only the next Pune load notifies, exactly once.
        publish("poster-2", city = "Nashik")
        val matchId = publish("poster-2")
        assertEquals(1, notifications.allNotifications.size)
        assertEquals(matchId, vm.matchingLoadPopup.value?.id)
    }

    @Test
    fun googleSignInSetsTheEmailAndSignOutClearsIt() {
        val vm = newViewModel()
        val anonymousId = vm.carrierId
        val credentialManager = CredentialManager.create(app)
        val errors = mutableListOf<String>()
        fun signIn() = GoogleAuthHelper.onGoogleSignInClicked(
            app, credentialManager, vm.viewModelScope, vm::onGoogleAuthUpdated, { errors += it }, {}
        ).also { idle() }

        signIn()
        // With the account property unset, the attempt reports one error and leaves the email
        // empty.
        assertEquals(1, errors.size)
        assertEquals("", vm.firebaseUserEmail.value)

        System.setProperty("loadmarket.google.account", "driver@mail.example")
        signIn()
        assertEquals("driver@mail.example", vm.firebaseUserEmail.value)
        // Google sign-in keeps the anonymous uid as both the carrier id and the user uid.
        assertEquals(anonymousId, vm.carrierId)
        assertEquals(anonymousId, vm._firebaseUserUid.value)

        vm.prepareSignOut()
        GoogleAuthHelper.signOut(credentialManager, vm.viewModelScope) {}
        idle()
        assertEquals("", vm.firebaseUserEmail.value)
        assertNull(vm._firebaseUserUid.value)
        // After sign-out the uid is null and the carrier id is a new, non-blank value.
        assertNotEquals(anonymousId, vm.carrierId)
        assertTrue(vm.carrierId.isNotBlank())
    }
}
