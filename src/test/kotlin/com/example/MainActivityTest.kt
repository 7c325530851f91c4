/*
 * Runs MainActivity under Robolectric and drives its Compose UI end to end. Each test goes through
 * app, which signs out, builds the activity and composes its content in an ImageComposeScene
 * before running the body. Helpers find nodes by test tag or exact text in the merged semantics
 * tree. They act either by a press and release at a node's centre or by invoking its OnClick or
 * SetText action, and then pump the main looper and a frame. Data is seeded straight through the
 * view model's repository, and every helper needs app to have set activity and scene first.
 */
package com.example

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.lifecycle.ViewModelProvider
import com.example.data.SubscriptionManager
import com.example.data.UserProfile
import com.example.ui.LoadMarketViewModel
import com.example.ui.LoadMarketViewModelFactory
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Drives what MainActivity gave setContent, composed by an ImageComposeScene on the main-looper
 * thread as on a device (the desktop test rule composes on the AWT thread, where the activity's
 * lifecycle may not be observed).
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var scene: ImageComposeScene
    /**
     * A getter, so each use asks ViewModelProvider again for the view model of the current
     * activity; tests reach the repository and carrierId through it.
     */
    private val vm get() = ViewModelProvider.create(activity, LoadMarketViewModelFactory(activity.application))[LoadMarketViewModel::class]

    /** A new user (a fresh anonymous sign-in) opens the app. */
    private fun app(block: () -> Unit) {
        // Signing out first keeps the previous test's user from carrying over into this one.
        Firebase.auth.signOut()
        // setup drives the activity to resumed, after which composeContent must be set or the !!
        // below fails.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 412 by 860 at density 1, so dp and pixels coincide in the bounds that tap uses.
        scene = ImageComposeScene(412, 860, Density(1f), content = activity.composeContent!!)
        try {
            // Lets the first composition and startup work posted to the main looper settle before
            // any lookup.
            idle()
            block()
        } finally {
            idle()
            // Compose 1.13 now and then fails to drop a node it never placed when the scene is
            // disposed; the checks have run by then, so only that teardown failure is let pass.
            try {
                scene.close()
            } catch (e: IllegalArgumentException) {
                // Any other IllegalArgumentException, or one with no message, is rethrown so that
                // real failures still fail the test.
                if (e.message?.endsWith("not found in RectList") != true) throw e
            }
        }
    }

    /**
     * Five rounds, because running posted tasks and rendering can each schedule more work for the
     * next round; nanoTime keeps frame time moving forward.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); scene.render(System.nanoTime()) }
    /**
     * Searches every semantics owner the scene holds, not only the first.
     */
    private fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
    /**
     * Returns null both when the tag is absent and when it appears more than once, so callers
     * using !! fail on duplicates too.
     */
    private fun node(tag: String) = nodes().singleOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    /**
     * An absent Text property gives an empty list, which is how a bell with no unread count
     * compares equal to emptyList.
     */
    private fun texts(tag: String) = node(tag)!!.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun withText(text: String) = nodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }
    /**
     * A node without a Selected property counts as not selected.
     */
    private fun selected(tag: String) = node(tag)!!.config.getOrNull(SemanticsProperties.Selected) == true
    private fun tap(tag: String) = tap(node(tag)!!)
    private fun tap(node: SemanticsNode) {
        // The centre must lie inside the 412 by 860 scene for the press to reach the node.
        val at = node.boundsInWindow.center
        scene.sendPointerEvent(PointerEventType.Press, at)
        scene.sendPointerEvent(PointerEventType.Release, at)
        idle()
    }
    /** Presses or types through the node's own semantics action, wherever it lies on the page. */
    private fun click(tag: String) = node(tag)!!.config[SemanticsActions.OnClick].action!!().also { idle() }
    private fun type(tag: String, text: String) = node(tag)!!.config[SemanticsActions.SetText].action!!(AnnotatedString(text)).also { idle() }
    /** Waits for work the app hands to other threads (place lookups, route distance). */
    private fun await(done: () -> Boolean) = repeat(200) { if (!done()) { Thread.sleep(25); idle() } }
    /**
     * Blocks on the repository call, and getOrThrow stops the test at a failed seed instead of at
     * a later assertion.
     */
    private fun <T> write(block: suspend () -> Result<T>) = runBlocking { block().getOrThrow() }.also { idle() }

    /**
     * A 30-day pass granted to the current carrier; tests that call it then expect the
     * subscription gate to be gone.
     */
    private fun pass() = write { vm.repository.grantUserPass("vip-admin", UserProfile(uid = vm.carrierId), 30) }
    private fun profile() = write { vm.repository.saveAndLockProfile(vm.carrierId, "Ravi", "9876543210", "", System.currentTimeMillis()) }
    /**
     * Publishes an active load from city in MH to Delhi and returns its id, which names the card's
     * test tag.
     */
    private fun publish(poster: String, city: String) = write {
        vm.repository.publishLoad(poster, "Poster", "9876543210", "", city, city, "MH", "Delhi", "Delhi", "DL",
            "Open", "20 FT", 10.0, "Steel", 40000L, 1400, "", "", 18.5, 73.8)
    }
    private fun loads() = runBlocking { vm.repository.observeAllMarketplaceLoads().first() }

    /**
     * onBackPressed is deprecated but still runs the activity's back handling as a system back
     * press would.
     */
    @Suppress("DEPRECATION")
    private fun back() = activity.onBackPressed().also { idle() }

    /**
     * Without a pass the gate shows; its billing button moves to nav_tab_4, which the gate does
     * not cover, and returning to nav_tab_1 shows the gate again.
     */
    @Test
    fun newUserLandsOnTheGateWithProfileReachable() = app {
        assertNotNull(node("subscription_expired_gate"))
        tap("gate_billing_button")
        assertTrue(selected("nav_tab_4"))
        assertNull(node("subscription_expired_gate"))
        assertNotNull(node("save_profile_button"))
        tap("nav_tab_1")
        assertNotNull(node("subscription_expired_gate"))
    }

    @Test
    fun withAGrantedPassFindLoadsShowsLoadsAndTheBottomBarSwitchesTabs() = app {
        pass()
        val id = publish("poster-1", "Pune")
        assertNull(node("subscription_expired_gate"))
        assertNotNull(node("find_load_card_$id"))
        tap("nav_tab_3")
        assertTrue(selected("nav_tab_3"))
        assertNotNull(node("load_data_screen"))
        tap("nav_tab_1")
        assertNotNull(node("my_loads_tab_0"))
    }

    /**
     * Back closes the dashboard first, then returns from nav_tab_2 to nav_tab_0, and only back on
     * nav_tab_0 finishes the activity.
     */
    @Test
    fun backClosesTheDashboardThenReturnsToTheFirstTabThenLeaves() = app {
        tap("nav_tab_2")
        tap("top_bar_dashboard_button")
        assertNotNull(node("dashboard_back_button"))
        // The bottom bar is not shown while the dashboard is open.
        assertNull(node("nav_tab_2"))
        back()
        assertNull(node("dashboard_back_button"))
        assertTrue(selected("nav_tab_2"))
        back()
        assertTrue(selected("nav_tab_0"))
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theLanguageMenuChangesTheTabLabels() = app {
        assertEquals(listOf("Find Loads"), texts("nav_tab_0"))
        tap("language_selector_pill")
        tap(withText("Hindi")!!)
        assertEquals(listOf("लोड खोजें"), texts("nav_tab_0"))
    }

    /**
     * Two unread notifications make the bell read 2. Opening the INFO one leaves 1, and opening
     * the BID_RECEIVED one closes the list, selects nav_tab_1 and clears the badge.
     */
    @Test
    fun theBellCountsUnreadNotificationsAndABidNotificationOpensMyLoads() = app {
        val me = vm.carrierId
        write { vm.repository.addNotification(me, "poster-1", "BID_RECEIVED", "New bid", "₹38,000 on your load") }
        write { vm.repository.addNotification(me, "vip-admin", "INFO", "Welcome", "Hello") }
        assertEquals(listOf("2"), texts("notification_bell_button"))
        tap("notification_bell_button")
        tap(withText("Welcome")!!)
        assertEquals(listOf("1"), texts("notification_bell_button"))
        tap(withText("New bid")!!)
        assertNull(withText("Welcome"))
        assertTrue(selected("nav_tab_1"))
        assertEquals(emptyList<String>(), texts("notification_bell_button"))
    }

    /**
     * Both route points are picked through the location sheet. The published load must then carry
     * the profile name, the picked cities with district and short state code, the weight, fare,
     * distance and the profile phone.
     */
    @Test
    fun postLoadPublishesThePickedPointsWeightFareKmAndPhoneThenOpensFindLoads() = app {
        profile()
        pass()
        tap("nav_tab_2")
        for ((side, place, state) in listOf(Triple("loading", "Hosur", "Tamil Nadu"), Triple("unloading", "Bhiwandi", "Maharashtra"))) {
            click("post_btn_open_autosuggest_$side")
            type("location_sheet_search_input", place)
            // Suggestions come from work on another thread, so the test polls instead of reading
            // them right after typing.
            await { node("suggestion_item") != null }
            click("suggestion_item")
            await { withText("$place, $state") != null }
        }
        type("post_weight_tons", "9")
        type("post_trip_fare", "25000")
        // The route service is off the network in tests, so the distance is the hubs' road estimate.
        await { withText("1110") != null }
        click("post_btn_submit_load")
        // The new carrier has published nothing else, so single fails unless the submit created
        // exactly one load.
        val load = loads().single { it.posterUid == vm.carrierId }
        assertEquals(
            listOf("Ravi", "Hosur", "Krishnagiri", "TN", "Bhiwandi", "Thane", "MH", 9.0, 25_000L, 1110),
            with(load) { listOf(posterName, loadingCity, loadingDistrict, loadingState, unloadingCity, unloadingDistrict, unloadingState, weightTons, tripFare, tripKm) }
        )
        // The poster's phone is read from the active load contacts keyed by load id, not from the
        // listing.
        assertEquals("9876543210", runBlocking { vm.repository.observeActiveLoadContacts().first()[load.id]?.posterPhone })
        assertTrue(selected("nav_tab_0"))
    }

    @Test
    fun myLoadsAcceptMarksTheReceivedBidAccepted() = app {
        val repo = vm.repository
        pass()
        val id = publish(vm.carrierId, "Pune")
        write { repo.placeBid("bidder", loads().single { it.id == id }, "Amit", "9123456789", 35_000) }
        tap("nav_tab_1")
        val bid = runBlocking { repo.observeBidsForPoster(vm.carrierId).first().single() }
        click("accept_bid_${bid.id}")
        assertEquals("ACCEPTED", runBlocking { repo.observeBidsForPoster(vm.carrierId).first().single().status })
    }

    @Test
    fun profileBuyPassOpensThePaymentPage() = app {
        profile()
        tap("nav_tab_4")
        click("buy_pass_button")
        // Robolectric records the started activity instead of launching it.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to SubscriptionManager.RAZORPAY_PAYMENT_URL, intent.action to intent.dataString)
    }

    @Test
    fun aTappedDashboardCorridorOpensFindLoadsOnItsOriginCity() = app {
        pass()
        publish("poster-1", "Pune")
        publish("poster-1", "Nagpur")
        tap("top_bar_dashboard_button")
        // Loads of earlier tests stay in the shared store, so the test follows whichever corridor leads.
        val from = texts("selected_corridor_rate_banner").first().substringBefore(" →")
        click("selected_corridor_rate_banner")
        assertTrue(selected("nav_tab_0"))
        // Every load whose card is on screen must come from that one origin city.
        assertEquals(setOf(from), loads().filter { node("find_load_card_${it.id}") != null }.map { it.loadingCity }.toSet())
    }
}
