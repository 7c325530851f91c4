/*
 * Renders three dialogs with runComposeUiTest under Robolectric, finds controls by test tag and
 * records what each callback receives. The tests check what is held back as well as what is sent:
 * the bid button is disabled before an amount is typed, and a request that is already active shows
 * no approve control.
 */
package com.example.ui.components

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.example.data.LoadListing
import com.example.data.LocalizationManager
import com.example.data.PassRequest
import com.example.data.UserNotification
import com.example.data.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    @Test
    fun bidDialogSubmitsTypedAmountWithPrefilledDriver() = runComposeUiTest {
        // Each submit records its amount, name and phone.
        val sent = mutableListOf<Triple<Long, String, String>>()
        setContent {
            BidDialog(
                targetListing = LoadListing(id = "L1", loadingCity = "Pune", unloadingCity = "Surat"),
                userProfile = UserProfile(ownerName = "Ravi", phone = "9876543210"),
                isBusy = false,
                onClose = {},
                onSubmit = { amount, name, phone -> sent += Triple(amount, name, phone) }
            )
        }
        // The button stays disabled until an amount is typed.
        onNodeWithTag("bid_submit_button").assertIsNotEnabled()
        // "25,000" with a grouping comma must reach onSubmit as 25000, with the name and phone
        // taken from the profile.
        onNodeWithTag("bid_amount_input").performTextInput("25,000")
        onNodeWithTag("bid_submit_button").performClick()
        assertEquals(listOf(Triple(25_000L, "Ravi", "9876543210")), sent)
    }

    @Test
    fun vipDialogVerifiesPasscodeThenApprovesForChosenDays() = runComposeUiTest {
        // Held outside the composition, so when the verify callback sets it the dialog recomposes
        // in its unlocked form.
        val unlocked = mutableStateOf(false)
        val typed = mutableListOf<String>()
        val approved = mutableListOf<Pair<String, Int>>()
        // Two requests: p1 with the default status and p2 set to ACTIVE.
        val request = PassRequest(id = "p1", uid = "u1", ownerName = "Asha", phone = "9000000001")
        setContent {
            VipAccessDialog(
                vipAccessUnlocked = unlocked.value, isBusy = false, nowMillis = 0L,
                allUsers = emptyList(), allRequests = listOf(request, request.copy(id = "p2", status = "ACTIVE")),
                allManualPasses = emptyList(),
                onVerifyPassword = { typed += it; unlocked.value = true },
                onApproveRequest = { req, days -> approved += req.id to days },
                onRejectRequest = {}, onGrantPass = { _, _ -> }, onRemovePass = { _, _ -> }, onUnblockUser = {},
                onGrantManualPass = { _, _ -> }, onDeleteManualPass = {}, onLockVipAccess = {}, onClose = {}
            )
        }
        onNodeWithTag("vip_passcode_input").performTextInput("secret")
        onNodeWithTag("vip_unlock_button").performClick()
        // Choosing 60 days for p1 before approving means the approval carries that choice.
        onNodeWithTag("vip_request_p1_days_60").performClick()
        onNodeWithTag("vip_approve_p1").performClick()
        assertEquals(listOf("secret"), typed)
        assertEquals(listOf("p1" to 60), approved)
        // p2 is already ACTIVE, so it has no approve control.
        onNodeWithTag("vip_approve_p2").assertDoesNotExist()
    }

    @Test
    fun notificationDialogMarksOneAndAllRead() = runComposeUiTest {
        val clicked = mutableListOf<String>()
        // Counts clicks on mark all read.
        var markAll = 0
        setContent {
            NotificationDialog(
                notifications = listOf(UserNotification(id = "n1", title = "New bid"), UserNotification(id = "n2", title = "Old", read = true)),
                strings = LocalizationManager.stringsFor("en"),
                onDismiss = {},
                onNotifClick = { clicked += it.id },
                onMarkAllRead = { markAll++ }
            )
        }
        // Clicking the unread n1 passes that notification to the callback.
        onNodeWithTag("notification_item_n1").performClick()
        onNodeWithTag("notifications_mark_all_read").performClick()
        assertEquals(listOf("n1"), clicked)
        assertEquals(1, markAll)
    }
}
