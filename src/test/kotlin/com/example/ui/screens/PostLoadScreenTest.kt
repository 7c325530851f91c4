/*
 * Renders PostLoadScreen with canned location callbacks and drives the posting form. Place search
 * filters a two-entry list by city prefix, and driving distance is fixed at 412. Publishing
 * records only the pickup date string before calling the form's reset callback, so a test can
 * check both what was sent and that the form cleared. A second test grants coarse location and
 * sets a last-known GPS fix, so Use GPS fills the loading point through MapplsService's reverse
 * geocoding.
 */
package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.example.data.LocalizationManager
import com.example.data.MapplsService
import com.example.data.PlaceSuggestion
import com.example.data.ReverseGeocodeResult
import com.example.data.UserProfile
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PostLoadScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val places = listOf(
        PlaceSuggestion("Pune", "Pune, Maharashtra", "Pune", "Pune", "MH", 18.52, 73.85),
        PlaceSuggestion("Surat", "Surat, Gujarat", "Surat", "Surat", "GJ", 21.17, 72.83)
    )
    private val published = mutableListOf<String>()

    /**
     * By default, reverse geocoding finds nothing; the GPS test passes MapplsService instead.
     */
    private fun ComposeUiTest.screen(reverse: suspend (Double, Double) -> ReverseGeocodeResult? = { _, _ -> null }) = setContent {
        CompositionLocalProvider(LocalContext provides app) {
            PostLoadScreen(
                userProfile = UserProfile(ownerName = "Ravi", phone = "9876543210"), isBusy = false, isMapplsConfigured = false,
                strings = LocalizationManager.stringsFor("en"), onShowMessage = {},
                onAutosuggest = { q -> places.filter { it.city.startsWith(q) } }, onResolveSuggestion = { it },
                onReverseGeocode = reverse, onComputeDrivingKm = { _, _, _, _ -> 412 },
                onPublishLoad = { _, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _, date, _, _, _, reset -> published += date; reset() }
            )
        }
    }

    /**
     * onNodeWithTag fails when more than one node matches, so the query must match exactly one
     * city prefix, as Pun and Sur do.
     */
    private fun ComposeUiTest.pick(side: String, query: String) {
        onNodeWithTag("post_btn_open_autosuggest_$side").performClick()
        onNodeWithTag("location_sheet_search_input").performTextInput(query)
        onNodeWithTag("suggestion_item").performClick()
    }

    @Test
    fun publishSendsThePickedDateAsItsUtcDayThenClearsTheForm() = runComposeUiTest {
        val zone = TimeZone.getDefault()
        // In a zone behind UTC the local day and the UTC day differ for part of each day, so this
        // test can show that the date is taken as UTC. The default zone is JVM-wide, hence the
        // restore in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
        try {
            screen()
            // Submit starts disabled while the form is empty.
            onNodeWithTag("post_btn_submit_load").assertIsNotEnabled()
            pick("loading", "Pun")
            onNodeWithTag("post_weight_tons").performScrollTo().performTextInput("9")
            // The same point on both sides can't be posted.
            onNodeWithText("One-way · same as source").performScrollTo().performClick()
            onNodeWithText("Loading and unloading points can't match").assertExists()
            onNodeWithTag("post_btn_submit_load").assertIsNotEnabled()
            pick("unloading", "Sur")
            // A picked date replaces "Pickup in 1 hour", which starts checked.
            onNodeWithTag("post_date_other").performScrollTo().performClick()
            onNodeWithText("Done").performClick()
            onNodeWithTag("post_btn_submit_load").performClick()

            // The date picker starts on today's UTC day and reports it as UTC midnight.
            val utcToday = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(System.currentTimeMillis())
            // Expects exactly one publish, carrying today's UTC date as dd/MM/yyyy.
            assertEquals(listOf(utcToday), published)
            // reset returned the form to empty, with the loading placeholder back and submit
            // disabled again.
            onNodeWithText("Pick loading point").assertExists()
            onNodeWithTag("post_btn_submit_load").assertIsNotEnabled()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun gpsFillsTheLoadingPointFromTheDeviceFix() = runComposeUiTest {
        // Permission requests are answered from the context's grants, so a request for coarse
        // location comes back granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.74; longitude = 77.83; time = 1L }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        screen(MapplsService(app)::reverseGeocode)
        onNodeWithText("Use GPS").performClick()
        // Reverse geocoding is a suspend call, so the test polls up to five seconds for the
        // resolved place label.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Hosur, Tamil Nadu").fetchSemanticsNodes().isNotEmpty() }
    }
}
