package com.example

import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.lifecycle.ViewModelProvider
import com.example.data.UserProfile
import com.example.ui.LoadMarketViewModel
import com.example.ui.LoadMarketViewModelFactory
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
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
    private val vm get() = ViewModelProvider.create(activity, LoadMarketViewModelFactory(activity.application))[LoadMarketViewModel::class]

    /** A new user (a fresh anonymous sign-in) opens the app. */
    private fun app(block: () -> Unit) {
        Firebase.auth.signOut()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        scene = ImageComposeScene(412, 860, Density(1f), content = activity.composeContent!!)
        try {
            idle()
            block()
        } finally {
            scene.close()
        }
    }

    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); scene.render(System.nanoTime()) }
    private fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
    private fun node(tag: String) = nodes().singleOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    private fun texts(tag: String) = node(tag)!!.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun withText(text: String) = nodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }
    private fun selected(tag: String) = node(tag)!!.config.getOrNull(SemanticsProperties.Selected) == true
    private fun tap(tag: String) = tap(node(tag)!!)
    private fun tap(node: SemanticsNode) {
        val at = node.boundsInWindow.center
        scene.sendPointerEvent(PointerEventType.Press, at)
        scene.sendPointerEvent(PointerEventType.Release, at)
        idle()
    }
    private fun <T> write(block: suspend () -> Result<T>) = runBlocking { block().getOrThrow() }.also { idle() }

    @Suppress("DEPRECATION")
    private fun back() = activity.onBackPressed().also { idle() }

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
        val repo = vm.repository
        write { repo.grantUserPass("vip-admin", UserProfile(uid = vm.carrierId), 30) }
        val id = write {
            repo.publishLoad(
                "poster-1", "Poster", "9876543210", "", "Pune", "Pune", "MH", "Delhi", "Delhi", "DL",
                "Open", "20 FT", 10.0, "Steel", 40000L, 1400, "", "", 18.5, 73.8
            )
        }
        assertNull(node("subscription_expired_gate"))
        assertNotNull(node("find_load_card_$id"))
        tap("nav_tab_3")
        assertTrue(selected("nav_tab_3"))
        assertNotNull(node("load_data_screen"))
        tap("nav_tab_1")
        assertNotNull(node("my_loads_tab_0"))
    }

    @Test
    fun backClosesTheDashboardThenReturnsToTheFirstTabThenLeaves() = app {
        tap("nav_tab_2")
        tap("top_bar_dashboard_button")
        assertNotNull(node("dashboard_back_button"))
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
}
