package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

class LoadMarketRepository(private val db: FirebaseFirestore) {

    suspend fun cancelBooking(carrierId: String, load: LoadListing, relatedBids: List<LoadBid>): Result<Unit> = try {
        // This throw is caught below, so a non-poster gets Result.failure and the error handler
        // still runs.
        if (load.posterUid != carrierId) throw IllegalArgumentException("Only the load poster can cancel booking.")
        val prevBookedId = load.bookedBidderUid
        // All load, contact and bid updates commit together or not at all; a missing contact
        // document fails the whole batch.
        val batch = db.batch()
        val loadRef = db.collection("loads").document(load.id)
        val contactRef = db.collection("load_contacts").document(load.id)
        batch.update(loadRef, mapOf(
            "status" to "ACTIVE",
            "bookedBidderUid" to "",
            "bookedBidderName" to "",
            "bookedAmount" to 0L,
            "updatedAt" to FieldValue.serverTimestamp()
        ))
        batch.update(contactRef, mapOf(
            "bookedBidderUid" to "",
            "bookedBidderPhone" to "",
            "activeContact" to true,
            "updatedAt" to FieldValue.serverTimestamp()
        ))
        // Booked bids go back to the accepted state
        relatedBids.filter { it.status == "BOOKED" }.forEach { bid ->
            batch.update(db.collection("bids").document(bid.id), mapOf(
                "status" to "ACCEPTED",
                "updatedAt" to FieldValue.serverTimestamp()
            ))
        }
        batch.commit().await()
        // The notice goes out only after the commit succeeds, and only if someone was booked.
        if (prevBookedId.isNotBlank()) {
            addNotification(prevBookedId, carrierId, "BOOKING_CANCELLED", "Booking Cancelled", "${load.posterName} cancelled booking for ${load.loadingCity} → ${load.unloadingCity}", load.id)
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        handleFirestoreError(e, OperationType.UPDATE, "loads/${load.id}", carrierId)
        Result.failure(e)
    }

    suspend fun updateTripTrackingOnLoad(carrierId: String, loadId: String, advanceAmount: Long, balanceAmount: Long, vehicleNumber: String): Result<Unit> = try {
        db.collection("loads").document(loadId).update(mapOf(
            "advanceAmount" to advanceAmount.coerceIn(0, 10_000_000),
            "balanceAmount" to balanceAmount.coerceIn(0, 10_000_000),
            "vehicleNumber" to vehicleNumber.trim().uppercase().take(30),
            "updatedAt" to FieldValue.serverTimestamp()
        )).await()
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        handleFirestoreError(e, OperationType.UPDATE, "loads/$loadId", carrierId)
        Result.failure(e)
    }

    suspend fun updateTripTrackingOnBid(carrierId: String, bidId: String, advanceAmount: Long, balanceAmount: Long, vehicleNumber: String): Result<Unit> = try {
        db.collection("bids").document(bidId).update(mapOf(
            "advanceAmount" to advanceAmount.coerceIn(0, 10_000_000),
            "balanceAmount" to balanceAmount.coerceIn(0, 10_000_000),
            "vehicleNumber" to vehicleNumber.trim().uppercase().take(30),
            "updatedAt" to FieldValue.serverTimestamp()
        )).await()
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        handleFirestoreError(e, OperationType.UPDATE, "bids/$bidId", carrierId)
        Result.failure(e)
    }
}
