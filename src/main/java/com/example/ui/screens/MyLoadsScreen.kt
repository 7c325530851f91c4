/*
 * Shows the user's loads in three tabs: posts with the bids received on them, the user's own bids,
 * and booked trips from either side. The screen derives everything from the lists passed in.
 * myPosts and bidsFor pick the user's loads and their bids, and the callbacks carry out the
 * actions. Each action is wrapped in a named lambda together with its load or bid before it goes
 * to a button. ItemCard gives every entry the same frame. BookedTrip keeps the draft tracking
 * fields and hands back parsed numbers on save. A call picker shared by all tabs opens
 * CallPickerDialog after the list.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppStrings
import com.example.data.LoadBid
import com.example.data.LoadContact
import com.example.data.LoadListing
import com.example.ui.components.formatInr
import com.example.ui.theme.*

/**
 * The user's own posts with the bids they received, the user's own bids, and the booked trips on
 * either side, with booking and trip tracking.
 */
@Composable
fun MyLoadsScreen(
    myLoadsCarrierId: String,
    nowMillis: Long,
    allLoadsList: List<LoadListing>,
    loadContacts: Map<String, LoadContact>,
    receivedBids: List<LoadBid>,
    myBids: List<LoadBid>,
    strings: AppStrings,
    onAccept: (LoadBid) -> Unit,
    onReject: (LoadBid) -> Unit,
    onMarkBidBooked: (LoadListing, LoadBid, List<LoadBid>) -> Unit,
    onMarkLoadBookedDirectly: (LoadListing, List<LoadBid>) -> Unit,
    onCancelBooking: (LoadListing, List<LoadBid>) -> Unit,
    onSaveBidTracking: (LoadBid, Long, Long, String) -> Unit,
    onSaveLoadTracking: (String, Long, Long, String) -> Unit
) {
    // Read during composition for the call lambdas.
    val context = LocalContext.current
    // Kept as a MutableState holder rather than a delegated var, so the holder itself can be
    // passed to PosterCallLambda and PartnerCallLambda.
    val callPicker = remember { mutableStateOf<MyLoadsCallPicker?>(null) }
    // Indexes match the order of the tab titles: 0 is posts, 1 is bids, and 2 is booked trips.
    var tab by remember { mutableIntStateOf(0) }
    // A post counts as the user's when its posterUid equals myLoadsCarrierId.
    val myPosts = allLoadsList.filter { it.posterUid == myLoadsCarrierId }
    // Scans all received bids on every call, matching by load id.
    fun bidsFor(load: LoadListing) = receivedBids.filter { it.loadId == load.id }

    Column(Modifier.fillMaxSize().background(freightOffWhite)) {
        Text(strings.myLoadsTitle, color = lightTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
        TabRow(selectedTabIndex = tab) {
            listOf(strings.myPostsTab, strings.myBidsTab, strings.bookedTripsTab).forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) }, modifier = Modifier.testTag("my_loads_tab_$i"))
            }
        }
        // A scrolling Column, not a lazy list, so every card in the chosen tab is composed at
        // once.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The else branch covers tab 2.
            when (tab) {
                0 -> myPosts.forEach { load ->
                    val bids = bidsFor(load)
                    ItemCard(route(load), "${load.status} · ${formatInr(load.tripFare)} · ${timeLeft(load.expiresAtMillis, nowMillis)}") {
                        // Only ACTIVE posts show the bidding controls and only BOOKED ones show
                        // the trip panel. Any other status shows just the card's title and
                        // subtitle.
                        if (load.status == "ACTIVE") {
                            OutlinedButton(onClick = MarkLoadBookedLambda(onMarkLoadBookedDirectly, load, bids)) { Text("Book directly") }
                            // Built once per load and then called with each accepted bid.
                            val book = MarkBidBookedLambda(onMarkBidBooked, load, bids)
                            bids.forEach { bid ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("${bid.bidderName} · ${formatInr(bid.bidAmount)} · ${bid.status}", fontSize = 13.sp, modifier = Modifier.weight(1f))
                                    // PENDING bids can be accepted or rejected and ACCEPTED bids
                                    // can be booked. Other statuses show no buttons.
                                    when (bid.status) {
                                        "PENDING" -> {
                                            TextButton(onClick = { onAccept(bid) }, modifier = Modifier.testTag("accept_bid_${bid.id}")) { Text("Accept") }
                                            TextButton(onClick = { onReject(bid) }) { Text("Reject", color = freightRedText) }
                                        }
                                        "ACCEPTED" -> TextButton(onClick = { book(bid) }, modifier = Modifier.testTag("book_bid_${bid.id}")) { Text(strings.bookLoad) }
                                    }
                                }
                            }
                        } else if (load.status == "BOOKED") {
                            // The "post_" tag prefix keeps this panel's test tags apart from the
                            // "trip_" panels in the booked tab.
                            BookedTrip(load.bookedBidderName, load.bookedAmount, load.advanceAmount, load.balanceAmount, load.vehicleNumber,
                                CancelLoadBookingLambda(onCancelBooking, load, bids), SaveLoadTrackingLambda(onSaveLoadTracking, load), "post_${load.id}")
                        }
                    }
                }
                // Contacts are keyed by load id, so the poster's numbers come from the load the
                // bid is on.
                1 -> myBids.forEach { bid ->
                    val contact = loadContacts[bid.loadId]
                    ItemCard(bid.routeSummary, "${bid.vehicleSummary} · ${formatInr(bid.bidAmount)} · ${bid.status}") {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = PosterCallLambda(contact?.posterPhone.orEmpty(), contact?.secondaryPhone.orEmpty(), bid, context, callPicker)) { Text(strings.call) }
                            if (bid.status == "ACCEPTED") {
                                // The bid's load is looked up in allLoadsList and may be null when
                                // it isn't in the list.
                                Button(onClick = MarkBidBookedWithoutBidsLambda(allLoadsList.find { it.id == bid.loadId }, onMarkBidBooked, bid)) { Text(strings.bookLoad) }
                            }
                        }
                    }
                }
                else -> {
                    // As poster the partner is the booked bidder; as bidder it is the load's poster.
                    myPosts.filter { it.status == "BOOKED" }.forEach { load ->
                        ItemCard(route(load), load.bookedBidderName) {
                            // Only one number is known for the booked bidder, so an empty string
                            // is passed as the second.
                            val phone = loadContacts[load.id]?.bookedBidderPhone.orEmpty()
                            OutlinedButton(onClick = PartnerCallLambda(phone, "", load.bookedBidderName, context, callPicker)) { Text(strings.call) }
                            BookedTrip(load.bookedBidderName, load.bookedAmount, load.advanceAmount, load.balanceAmount, load.vehicleNumber,
                                CancelPartnerBookingLambda(onCancelBooking, load, bidsFor(load)), SaveLoadTrackingLambda(onSaveLoadTracking, load), "trip_${load.id}")
                        }
                    }
                    // Bids the user placed that are now booked. These get no cancel action, since
                    // BookedTrip receives null.
                    myBids.filter { it.status == "BOOKED" }.forEach { bid ->
                        val contact = loadContacts[bid.loadId]
                        ItemCard(bid.routeSummary, bid.posterName) {
                            OutlinedButton(onClick = PartnerCallLambda(contact?.posterPhone.orEmpty(), contact?.secondaryPhone.orEmpty(), bid.posterName, context, callPicker)) { Text(strings.call) }
                            BookedTrip(bid.posterName, bid.bidAmount, bid.advanceAmount, bid.balanceAmount, bid.vehicleNumber,
                                null, SaveBidTrackingLambda(onSaveBidTracking, bid), "trip_${bid.id}")
                        }
                    }
                }
            }
        }
    }

    // Shared by every tab's call buttons, and dismissing it clears the holder.
    callPicker.value?.let { CallPickerDialog(it.contactName, it.primaryPhone, it.secondaryPhone, strings) { callPicker.value = null } }
}

/**
 * A load from Pune, MH, to Delhi, DL, reads "Pune (MH) → Delhi (DL)".
 */
private fun route(load: LoadListing) = "${load.loadingCity} (${load.loadingState}) → ${load.unloadingCity} (${load.unloadingState})"

@Composable
private fun ItemCard(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = freightWhitePrimary)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = lightTextPrimary, fontWeight = FontWeight.Bold)
            Text(subtitle, color = lightTextSecondary, fontSize = 13.sp)
            // The content runs in ColumnScope, so whatever it emits stacks under the subtitle with
            // the same spacing.
            content()
        }
    }
}

/** Partner, amounts and vehicle of a booked trip; cancel (poster only) and the trip tracking form. */
@Composable
private fun BookedTrip(
    partner: String,
    amount: Long,
    advance: Long,
    balance: Long,
    vehicleNumber: String,
    onCancel: (() -> Unit)?,
    onSaveTracking: (Long, Long, String) -> Unit,
    tag: String
) {
    // Keyed on the saved value, so a new saved advance resets the draft. A saved value of 0 shows
    // as an empty field instead of "0".
    var adv by remember(advance) { mutableStateOf(if (advance > 0) advance.toString() else "") }
    var bal by remember(balance) { mutableStateOf(if (balance > 0) balance.toString() else "") }
    var veh by remember(vehicleNumber) { mutableStateOf(vehicleNumber) }
    Text("Booked: $partner · ${formatInr(amount)}", color = freightGreenText, fontWeight = FontWeight.SemiBold)
    Text("Advance ${formatInr(advance)} · Balance ${formatInr(balance)} · Vehicle ${vehicleNumber.ifBlank { "—" }}", color = lightTextSecondary, fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Only digits are kept, up to 8 of them, so typing "12,500" leaves "12500".
        OutlinedTextField(adv, { adv = it.filter(Char::isDigit).take(8) }, Modifier.weight(1f).testTag("advance_$tag"), label = { Text("Advance") }, singleLine = true)
        OutlinedTextField(bal, { bal = it.filter(Char::isDigit).take(8) }, Modifier.weight(1f).testTag("balance_$tag"), label = { Text("Balance") }, singleLine = true)
    }
    // The vehicle number is cut to 30 characters.
    OutlinedTextField(veh, { veh = it.take(30) }, Modifier.fillMaxWidth().testTag("vehicle_$tag"), label = { Text("Vehicle number") }, singleLine = true)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Blank or unparsable drafts are saved as 0.
        Button(onClick = { onSaveTracking(adv.toLongOrNull() ?: 0L, bal.toLongOrNull() ?: 0L, veh) }, modifier = Modifier.testTag("save_tracking_$tag")) { Text("Save tracking") }
        // The cancel button is drawn only when a cancel action is passed, which the poster-side
        // callers do.
        if (onCancel != null) {
            OutlinedButton(onClick = onCancel, modifier = Modifier.testTag("cancel_booking_$tag")) { Text("Cancel booking", color = freightRedText) }
        }
    }
}
