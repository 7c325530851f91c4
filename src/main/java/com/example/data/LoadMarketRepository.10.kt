package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class LoadMarketRepository(private val db: FirebaseFirestore) {

    suspend fun placeBid(
        carrierId: String,
        load: LoadListing,
        bidderName: String,
        bidderPhone: String,
        bidAmount: Long,
        bidderDlNumber: String = ""
    ): Result<Unit> {
        // The reference is created before the try so its generated id can still name the path in
        // the error report.
        val newBidRef = db.collection("bids").document()
        try {
            if (load.posterUid == carrierId) {
                throw IllegalArgumentException("You cannot bid on your own load.")
            }
            // Accepts 1 to 10,000,000 inclusive, so zero and negative bids are rejected.
            if (bidAmount !in 1L..10_000_000L) {
                throw IllegalArgumentException("Enter a valid bid amount.")
            }
            // A blank name falls back to "Carrier", and any name is cut to 100 characters.
            val safeBidderName = bidderName.trim().ifBlank { "Carrier" }.take(100)
            val safeBidderPhone = SubscriptionManager.normalizePhone10Digits(bidderPhone)
            val safeDlNumber = SubscriptionManager.normalizeDlNumber(bidderDlNumber).take(25)
            // Checked after normalizing, so the stored number is always exactly ten digits.
            if (!Regex("^[0-9]{10}$").matches(safeBidderPhone)) {
                throw IllegalArgumentException("Enter a valid 10-digit mobile number.")
            }
            val safeRouteSummary = "${load.loadingCity} (${load.loadingState}) → ${load.unloadingCity} (${load.unloadingState})"
            val safeVehicleSummary = "${load.feet} • ${load.vehicleType}".take(100)
            val bidPayload = mutableMapOf<String, Any>(
                "loadId" to load.id,
                "posterUid" to load.posterUid,
                "posterName" to load.posterName.ifBlank { "Carrier" },
                "bidderUid" to carrierId,
                "bidderName" to safeBidderName,
                "bidderPhone" to safeBidderPhone,
                "bidAmount" to bidAmount,
                "status" to "PENDING",
                "routeSummary" to safeRouteSummary.take(200),
                "vehicleSummary" to safeVehicleSummary,
                "createdAtMillis" to System.currentTimeMillis(),
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // The licence field is left out of the document rather than stored empty.
            if (safeDlNumber.isNotEmpty()) {
                bidPayload["bidderDlNumber"] = safeDlNumber
            }
            newBidRef.set(bidPayload).await()
            // The poster is notified only after the bid write has succeeded.
            addNotification(
                targetUid = load.posterUid,
                senderUid = carrierId,
                type = "BID_RECEIVED",
                title = "New Bid Received",
                message = "$safeBidderName bid ₹$bidAmount for $safeRouteSummary",
                loadId = load.id
            )
            return Result.success(Unit)
        } catch (e: CancellationException) {
            // Let coroutine cancellation propagate
            throw e
        } catch (e: Exception) {
            // Cancellation is rethrown above, so only ordinary errors are reported here and
            // returned as a failure.
            handleFirestoreError(e, OperationType.CREATE, "bids/${newBidRef.id}", carrierId)
            return Result.failure(e)
        }
    }

    suspend fun acceptBid(
        carrierId: String,
        bid: LoadBid
    ): Result<Unit> {
        // Built before the try so the catch block can report the same path.
        val path = "bids/${bid.id}"
        try {
            // Only the load's poster may accept; any other caller fails before any write.
            if (bid.posterUid != carrierId) {
                throw IllegalArgumentException("Only the load poster can accept bids.")
            }
            db.collection("bids").document(bid.id)
                .update(
                    mapOf(
                        "status" to "ACCEPTED",
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                .await()
            addNotification(
                targetUid = bid.bidderUid,
                senderUid = carrierId,
                type = "BID_ACCEPTED",
                title = "Bid Accepted",
                message = "${bid.posterName} accepted your ₹${bid.bidAmount} bid (${bid.routeSummary})",
                loadId = bid.loadId
            )
            return Result.success(Unit)
        } catch (e: CancellationException) {
            // Let coroutine cancellation propagate
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path, carrierId)
            return Result.failure(e)
        }
    }

}
