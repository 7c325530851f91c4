/*
 * Renders LoadDataScreen on fixed loads and a fixed now, then checks how the posted total and the
 * rows for each feet size change as the time window is switched.
 */
package com.example.ui.screens

import androidx.compose.ui.test.*
import com.example.data.LoadListing
import com.example.data.LocalizationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LoadDataScreenTest {
    @Test
    fun countsLoadsPerFeetSizeInTheChosenWindow() = runComposeUiTest {
        // Local noon, so "Same Day" (from local midnight) holds the loads posted 1 and 2 hours ago.
        val now = Calendar.getInstance().apply { set(2025, 0, 15, 12, 0, 0) }.timeInMillis
        fun load(feet: String, hoursAgo: Int) = LoadListing(feet = feet, createdAtMillis = now - hoursAgo * 3_600_000L)
        // The loads are 1, 2, 48, 100 and 200 hours old, plus one left at its default creation
        // time.
        val loads = listOf(load("20 ft", 1), load("20 ft", 2), load("32 ft", 48), load(" ", 100), load("14 ft", 200), LoadListing(feet = "17 ft"))
        setContent { LoadDataScreen(loads, now, LocalizationManager.stringsFor("en")) }
        // Same Day: the two 20 ft loads give 2 Posted and one row of 2 Loads, while the 48-hour 32
        // ft load is left out.
        onNodeWithText("2 Posted").assertExists()
        onNodeWithText("2 Loads").assertExists()
        onNodeWithText("32 ft").assertDoesNotExist()
        onNodeWithTag("load_data_window_1").performClick()
        // Window 1 adds the 32 ft load as a row of 1.
        onNodeWithText("3 Posted").assertExists()
        onNodeWithText("1 Loads").assertExists()
        onNodeWithTag("load_data_window_2").performClick()
        // Window 2 adds the 100-hour load, whose blank feet value appears as Other; the 200-hour
        // load and the one with the default time stay out.
        onNodeWithText("4 Posted").assertExists()
        onAllNodesWithText("Other").assertCountEquals(2)
        onNodeWithText("14 ft").assertDoesNotExist()
        onNodeWithText("17 ft").assertDoesNotExist()
    }
}
