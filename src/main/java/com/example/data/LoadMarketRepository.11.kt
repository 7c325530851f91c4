package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

class LoadMarketRepository {
    private val db = FirebaseFirestore.getInstance()

    suspend fun rejectBid(carrierId: String, bid: LoadBid): Result<Unit> {
        val path = "bids/${bid.id}"
        return try {
            if (bid.posterUid != carrierId) {
                throw IllegalArgumentException("Only the load poster can reject bids.")
            }
            // The notification below is sent only after this update has been written; a failed
            // update skips it.
            db.collection("bids").document(bid.id).update(
                mapOf(
                    "status" to "REJECTED",
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()

            // Create notification to bidder
            addNotification(
                bid.bidderUid,
                carrierId,
                "BID_REJECTED",
                "Bid Declined",
                "Your bid for ${bid.routeSummary} was declined.",
                bid.loadId
            )
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path, carrierId)
            Result.failure(e)
        }
    }

    /**
     * Books the load against one bid, allowed for either the poster or that bid's bidder.
     */
    suspend fun markBidBooked(
        carrierId: String,
        load: LoadListing,
        chosenBid: LoadBid,
        siblingBids: List<LoadBid>
    ): Result<Unit> {
        val path = "loads/${load.id}"
        return try {
            // Only the load poster or the bidder of the chosen bid may book
            val isPoster = load.posterUid == carrierId
            val isBidderTransporter = chosenBid.bidderUid == carrierId
            if (!isPoster && !isBidderTransporter) {
                throw IllegalArgumentException("Only the load poster or bid placer can mark this load booked.")
            }

            // All writes in the batch commit together or not at all. Each update requires its
            // document to exist, so a missing load_contacts document fails the whole booking.
            val batch = db.batch()
            
            // 1. Update load listing status
            val loadRef = db.collection("loads").document(load.id)
            batch.update(loadRef, mapOf(
                "status" to "BOOKED",
                "bookedBidderUid" to chosenBid.bidderUid,
                "bookedBidderName" to chosenBid.bidderName,
                "bookedAmount" to chosenBid.bidAmount,
                "updatedAt" to FieldValue.serverTimestamp()
            ))

            // 2. Record the booked bidder and deactivate the contact
            val contactRef = db.collection("load_contacts").document(load.id)
            batch.update(contactRef, mapOf(
                "bookedBidderUid" to chosenBid.bidderUid,
                "bookedBidderPhone" to chosenBid.bidderPhone,
                "activeContact" to false,
                "updatedAt" to FieldValue.serverTimestamp()
            ))

            // 3. Mark chosen bid booked
            val chosenBidRef = db.collection("bids").document(chosenBid.id)
            batch.update(chosenBidRef, mapOf(
                "status" to "BOOKED",
                "updatedAt" to FieldValue.serverTimestamp()
            ))

            // 4. Reject sibling bids for this load
            val siblingsToReject = siblingBids.filter { it.id != chosenBid.id && it.status != "REJECTED" }
            for (sib in siblingsToReject) {
                val sibRef = db.collection("bids").document(sib.id)
                batch.update(sibRef, mapOf(
                    "status" to "REJECTED",
                    "updatedAt" to FieldValue.serverTimestamp()
                ))
            }

            // A batch holds at most 500 writes; three are fixed here, leaving room for 497 sibling
            // rejections.
            batch.commit().await()

            // Notify the other party of the booking
            val targetUid = if (carrierId == load.posterUid) chosenBid.bidderUid else load.posterUid
            addNotification(
                targetUid,
                carrierId,
                "BID_BOOKED",
                "Vehicle Booked!",
                "Booked for ${chosenBid.routeSummary} at ₹${chosenBid.bidAmount}",
                load.id
            )

            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The load path is reported even when a bid write caused the failure.
            handleFirestoreError(e, OperationType.UPDATE, path, carrierId)
            Result.failure(e)
        }
    }

    /**
     * Books the load without a winning bid, so the amount comes from the listing's fare. No
     * notification is sent.
     */
    suspend fun markLoadBookedDirectly(
        carrierId: String,
        load: LoadListing,
        relatedBids: List<LoadBid>
    ): Result<Unit> {
        val path = "loads/${load.id}"
        return try {
            if (load.posterUid != carrierId) {
                throw IllegalArgumentException("Only the load poster can mark this load booked.")
            }

            val batch = db.batch()
            
            // 1. Update load listing status
            val loadRef = db.collection("loads").document(load.id)
            batch.update(loadRef, mapOf(
                "status" to "BOOKED",
                "bookedBidderUid" to "",
                "bookedBidderName" to "Direct Offline Booking",
                "bookedAmount" to load.tripFare,
                "updatedAt" to FieldValue.serverTimestamp()
            ))

            // 2. Deactivate the contact
            val contactRef = db.collection("load_contacts").document(load.id)
            batch.update(contactRef, mapOf(
                "activeContact" to false,
                "updatedAt" to FieldValue.serverTimestamp()
            ))

            // 3. Reject all pending/accepted bids
            val openBids = relatedBids.filter { it.status == "PENDING" || it.status == "ACCEPTED" }
            for (b in openBids) {
                val r = db.collection("bids").document(b.id)
                batch.update(r, mapOf(
                    "status" to "REJECTED",
                    "updatedAt" to FieldValue.serverTimestamp()
                ))
            }

            batch.commit().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path, carrierId)
            Result.failure(e)
        }
    }

}
