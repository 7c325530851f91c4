/*
 * Walks the load lifecycle through LoadMarketRepository, each test on its own Firestore database:
 * publish, bid, accept or reject, book, cancel and trip tracking. publish always posts the same
 * Pune to Surat load, and bid places one bid and reads it back by bidder uid. Most tests therefore
 * start from one load and one or two bids, then check the stored statuses, the contact maps and
 * the notifications each step leaves.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Loads, bids, bookings and trip tracking through the repository on the in-memory Firestore. */
@RunWith(RobolectricTestRunner::class)
class LoadJobsTest {
    private val repo = LoadMarketRepository(FirebaseFirestore.getInstance(UUID.randomUUID().toString()))

    private suspend fun publish(): LoadListing {
        // State codes go in lower case and the phone with a prefix and spaces; the checks expect
        // MH and the bare ten digits.
        val id = repo.publishLoad(
            "poster", "Ravi", "+91 98765 43210", "9876543210", "Pune", "Pune", "mh", "Surat", "Surat", "gj",
            "Open", "20 ft", 12.5, "Steel", 45_000, 420, "1 Jan", "10:00", 18.5, 73.8
        ).getOrThrow()
        return repo.observeAllMarketplaceLoads().first().single { it.id == id }
    }

    private suspend fun bid(bidder: String, load: LoadListing, amount: Long = 40_000): LoadBid {
        repo.placeBid(bidder, load, "Amit", "91234 56789", amount).getOrThrow()
        // single holds because each bidder uid bids once in these tests.
        return repo.observeBidsByBidder(bidder).first().single()
    }

    private suspend fun listed(id: String) = repo.observeAllMarketplaceLoads().first().single { it.id == id }
    private suspend fun bids() = repo.observeAllMarketplaceBids().first().associateBy { it.id }
    private suspend fun notes(uid: String) = repo.observeNotifications(uid).first()

    @Test
    fun publishedLoadIsListedWithItsContact() = runTest {
        val load = publish()
        assertEquals("MH", load.loadingState)
        assertEquals(12.5, load.weightTons, 0.0)
        assertEquals(420, load.tripKm)
        // A published load expires one hour after it is created.
        assertEquals(load.createdAtMillis + 3_600_000L, load.expiresAtMillis)
        assertNotNull(load.createdAt)
        val contact = repo.observeActiveLoadContacts().first().getValue(load.id)
        assertEquals("9876543210", contact.posterPhone)
        assertEquals("", contact.secondaryPhone)
        // The poster's contact map lists the load while it is still active.
        assertEquals(listOf(load.id), repo.observeBookedLoadContactsForPoster("poster").first().keys.toList())
    }

    @Test
    fun placeBidNotifiesPosterAndRefusesBadAmounts() = runTest {
        val load = publish()
        // A zero amount is refused, as is a bid by the load's own poster.
        assertTrue(repo.placeBid("bidder", load, "Amit", "9123456789", 0).isFailure)
        assertTrue(repo.placeBid("poster", load, "Ravi", "9123456789", 500).isFailure)
        val bid = bid("bidder", load)
        // Waits for a non-empty emission, since the first one may not yet hold the bid.
        assertEquals(listOf(bid), repo.observeBidsForPoster("poster").first { it.isNotEmpty() })
        assertEquals("9123456789", bid.bidderPhone)
        val note = notes("poster").single()
        assertEquals("BID_RECEIVED" to load.id, note.type to note.loadId)
    }

    @Test
    fun acceptBidByPosterOnly() = runTest {
        val bid = bid("bidder", publish())
        // Only the poster may accept a bid.
        assertTrue(repo.acceptBid("bidder", bid).isFailure)
        repo.acceptBid("poster", bid).getOrThrow()
        assertEquals("ACCEPTED", bids().getValue(bid.id).status)
        assertEquals("BID_ACCEPTED", notes("bidder").single().type)
    }

    @Test
    fun rejectBid() = runTest {
        val bid = bid("bidder", publish())
        repo.rejectBid("poster", bid).getOrThrow()
        assertEquals("REJECTED", bids().getValue(bid.id).status)
        assertEquals("BID_REJECTED", notes("bidder").single().type)
    }

    @Test
    fun markBidBookedBooksOneBidAndRejectsSiblings() = runTest {
        val load = publish()
        val chosen = bid("b1", load, 41_000)
        val other = bid("b2", load, 43_000)
        // Booking one bid rejects every other bid in the list passed in.
        repo.markBidBooked("poster", load, chosen, listOf(chosen, other)).getOrThrow()
        assertEquals(mapOf(chosen.id to "BOOKED", other.id to "REJECTED"), bids().mapValues { it.value.status })
        val booked = listed(load.id)
        assertEquals(Triple("BOOKED", "b1", 41_000L), Triple(booked.status, booked.bookedBidderUid, booked.bookedAmount))
        // Once booked, the load leaves the active contacts and appears in the booked bidder's map
        // with the bidder's phone.
        assertTrue(repo.observeActiveLoadContacts().first().isEmpty())
        assertEquals("9123456789", repo.observeBookedLoadContactsForBidder("b1").first().getValue(load.id).bookedBidderPhone)
        assertEquals("BID_BOOKED", notes("b1").single().type)
    }

    @Test
    fun markLoadBookedDirectlyRejectsOpenBids() = runTest {
        val load = publish()
        val open = bid("b1", load)
        repo.markLoadBookedDirectly("poster", load, listOf(open)).getOrThrow()
        val booked = listed(load.id)
        // A direct booking takes the load's own fare of 45,000 and a fixed bidder name.
        assertEquals(Triple("BOOKED", "Direct Offline Booking", 45_000L), Triple(booked.status, booked.bookedBidderName, booked.bookedAmount))
        assertEquals("REJECTED", bids().getValue(open.id).status)
    }

    @Test
    fun cancelBookingReopensLoadAndNotifiesBidder() = runTest {
        val load = publish()
        val chosen = bid("b1", load)
        repo.markBidBooked("poster", load, chosen, listOf(chosen)).getOrThrow()
        repo.cancelBooking("poster", listed(load.id), bids().values.toList()).getOrThrow()
        assertEquals("ACTIVE" to "", listed(load.id).let { it.status to it.bookedBidderUid })
        // Cancelling reopens the load and puts the booked bid back to ACCEPTED.
        assertEquals("ACCEPTED", bids().getValue(chosen.id).status)
        assertTrue(repo.observeActiveLoadContacts().first().containsKey(load.id))
        assertTrue("BOOKING_CANCELLED" in notes("b1").map { it.type })
    }

    @Test
    fun tripTrackingOnLoadAndBid() = runTest {
        val load = publish()
        val bid = bid("b1", load)
        // The vehicle number is stored trimmed and upper-cased.
        repo.updateTripTrackingOnLoad("poster", load.id, 5_000, 40_000, " mh12ab1234 ").getOrThrow()
        repo.updateTripTrackingOnBid("b1", bid.id, -1, 20_000_000, "gj05").getOrThrow()
        assertEquals(Triple(5_000L, 40_000L, "MH12AB1234"), listed(load.id).let { Triple(it.advanceAmount, it.balanceAmount, it.vehicleNumber) })
        // An advance of -1 reads back as 0 and a balance of 20,000,000 as 10,000,000.
        assertEquals(Triple(0L, 10_000_000L, "GJ05"), bids().getValue(bid.id).let { Triple(it.advanceAmount, it.balanceAmount, it.vehicleNumber) })
        // Tracking on an unknown bid id fails.
        assertTrue(repo.updateTripTrackingOnBid("b1", "missing", 1, 1, "X").isFailure)
    }
}
