/*
 * Runs FindLoadsScreen and MyLoadsScreen under Robolectric on a real LoadMarketViewModel. Each
 * test seeds loads and bids straight through repo, then renders a screen. The screen's inputs are
 * collected from the view model's state flows, and its callbacks are the view model's own methods.
 * Each test acts on nodes by test tag and checks the screen, the view model or the stored load.
 * Seeding comes before show because vm is built lazily on first use, and each action is followed
 * by settle so repository writes reach the flows and the screen recomposes.
 */
package com.example.ui.screens

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.*
import com.example.ui.LoadMarketViewModel
import com.example.ui.components.BidDialog
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Both screens on the real view model, its repository on the in-memory Firestore. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FindAndMyLoadsScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh UUID for each test instance keeps every test on its own empty Firestore.
     */
    private val repo = LoadMarketRepository(FirebaseFirestore.getInstance("screens-${UUID.randomUUID()}"))
    private val store = ViewModelStore()
    private val strings = LocalizationManager.stringsFor("en")
    private val vm by lazy {
        ViewModelProvider.create(store, viewModelFactory {
            initializer { LoadMarketViewModel(app, repo, SharedTransportRepository(""), MapplsService(app)) }
        })[LoadMarketViewModel::class].also { idle() }
    }

    @Before fun signOut() = Firebase.auth.signOut()
    @After fun clear() = store.clear()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * A write can emit, recompose and queue more looper work, so five rounds of looper draining
     * and Compose idle waits are run to reach a steady screen.
     */
    private fun ComposeUiTest.settle() = repeat(5) { idle(); waitForIdle() }
    /**
     * Returns the new load's id, with the given city on the loading side; getOrThrow turns a
     * failed write into a test failure.
     */
    private fun publish(poster: String, city: String) = runBlocking {
        repo.publishLoad(poster, "Ravi", "9876543210", "", city, city, "MH", "Delhi", "Delhi", "DL",
            "Open Vehicle", "20 ft", 10.0, "Steel", 40_000, 1400, "", "", 18.5, 73.8).getOrThrow()
    }.also { idle() }
    /**
     * Takes one snapshot of the marketplace loads; single throws if the id is absent or listed
     * twice.
     */
    private fun load(id: String) = runBlocking { repo.observeAllMarketplaceLoads().first().single { it.id == id } }

    private fun ComposeUiTest.show(content: @Composable (LoadMarketViewModel) -> Unit) {
        val vm = vm // built on the test thread, before composition
        // LocalContext has no default value and throws when it is read without being provided.
        setContent { CompositionLocalProvider(LocalContext provides app) { content(vm) } }
    }

    /**
     * Collected flows recompose the screen on each emission, and the BidDialog shows only while
     * bidTargetLoad is non-null.
     */
    private fun ComposeUiTest.showFindLoads() = show { vm ->
        val state = vm.findLoadsState.collectAsState().value
        FindLoadsScreen(state, vm.sharedFeedStatus.collectAsState().value, vm.loadContacts.collectAsState().value,
            vm.sharedFilters.collectAsState().value, vm.nowMillis.collectAsState().value, strings, false,
            vm::filterLoads, vm::onBookLoadOrBidClicked, vm::markSharedLoadBooked, vm::retrySharedFeed,
            vm::updateSearchQuery, vm::updateSelectedBodyType, vm::updateSelectedFeet, vm::updateSelectedStates,
            vm::updateSelectedCities, {}, vm::refreshData, vm::clearFilters)
        vm.bidTargetLoad.collectAsState().value?.let { BidDialog(it, null, false, vm::dismissBidDialog) { _, _, _ -> } }
    }

    private fun ComposeUiTest.showMyLoads() = show { vm ->
        val loads = vm.allLoadsState.collectAsState().value
        // Loading or failed states render as an empty list.
        MyLoadsScreen(vm.carrierId, vm.nowMillis.collectAsState().value, (loads as? UiState.Success)?.data.orEmpty(),
            vm.loadContacts.collectAsState().value, vm.receivedBids.collectAsState().value,
            vm.myBids.collectAsState().value, strings, vm::acceptBid, vm::rejectBid, vm::markBidBooked,
            vm::markLoadBookedDirectly, vm::cancelBooking, vm::saveTripTrackingOnBid, vm::saveTripTrackingOnLoad)
    }

    @Test
    fun findLoadsListsLoadsAndSearchNarrowsThem() = runComposeUiTest {
        val pune = publish("other", "Pune")
        val nagpur = publish("other", "Nagpur")
        showFindLoads()
        settle()
        onNodeWithTag("find_load_card_$pune").assertExists()
        onNodeWithTag("find_load_card_$nagpur").assertExists()
        // A lowercase query still matches Nagpur and drops Pune from the list.
        onNodeWithTag("find_search_input").performTextInput("nagpur")
        settle()
        onNodeWithTag("find_load_card_$pune").assertDoesNotExist()
        onNodeWithTag("find_load_card_$nagpur").assertExists()
    }

    @Test
    fun bookOpensTheBidDialog() = runComposeUiTest {
        val id = publish("other", "Pune")
        showFindLoads()
        settle()
        onNodeWithTag("find_book_$id").performClick()
        settle()
        assertEquals(id, vm.bidTargetLoad.value?.id)
        onNodeWithTag("bid_amount_input").assertExists()
    }

    @Test
    fun posterAcceptsBooksAndCancelsAReceivedBid() = runComposeUiTest {
        // Posted under vm.carrierId, so another bidder's bid lands in this user's receivedBids.
        val id = publish(vm.carrierId, "Pune")
        runBlocking { repo.placeBid("bidder", load(id), "Amit", "9123456789", 35_000).getOrThrow() }
        showMyLoads()
        settle()
        val bid = vm.receivedBids.value.single()
        onNodeWithTag("accept_bid_${bid.id}").performClick()
        settle()
        onNodeWithTag("book_bid_${bid.id}").performClick()
        settle()
        // Booking the accepted bid marks the load BOOKED at the bid's amount of 35 000.
        assertEquals("BOOKED" to 35_000L, load(id).let { it.status to it.bookedAmount })
        onNodeWithTag("cancel_booking_post_$id").performClick()
        settle()
        // Cancelling undoes only the booking: the load is ACTIVE again and the bid stays ACCEPTED.
        assertEquals("ACTIVE", load(id).status)
        assertEquals("ACCEPTED", vm.receivedBids.value.single().status)
    }

    @Test
    fun tripTrackingSavesOnTheLoadAndOnTheBid() = runComposeUiTest {
        val own = publish(vm.carrierId, "Pune")
        val other = publish("poster", "Nagpur")
        // Sets up both kinds of trip: the user's own load booked directly, and the user's bid on
        // another poster's load, booked by that poster.
        runBlocking {
            repo.markLoadBookedDirectly(vm.carrierId, load(own), emptyList()).getOrThrow()
            repo.placeBid(vm.carrierId, load(other), "Amit", "9123456789", 30_000).getOrThrow()
            val bid = repo.observeBidsByBidder(vm.carrierId).first().single()
            repo.markBidBooked("poster", load(other), bid, listOf(bid)).getOrThrow()
        }
        showMyLoads()
        settle()
        // The tab tagged my_loads_tab_2 lists both trips, with their tracking forms tagged by load
        // id and by bid id.
        onNodeWithTag("my_loads_tab_2").performClick()
        val bidId = vm.myBids.value.single().id
        for (tag in listOf("trip_$own", "trip_$bidId")) {
            onNodeWithTag("advance_$tag").performTextInput("5000")
            onNodeWithTag("vehicle_$tag").performTextInput("mh12ab1234")
            onNodeWithTag("save_tracking_$tag").performScrollTo().performClick()
            settle()
        }
        // The advance is stored as 5 000 and the vehicle number in upper case, on both the load
        // and the bid.
        assertEquals(5_000L to "MH12AB1234", load(own).let { it.advanceAmount to it.vehicleNumber })
        assertEquals(5_000L to "MH12AB1234", vm.myBids.value.single().let { it.advanceAmount to it.vehicleNumber })
    }
}
