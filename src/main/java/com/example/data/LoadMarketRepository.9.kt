package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class LoadMarketRepository @Inject constructor(
    private val db: FirebaseFirestore
) {

    suspend fun markAllNotificationsRead(carrierId: String, unreadIds: List<String>): Result<Unit> {
        // An empty list returns success without committing an empty batch.
        if (unreadIds.isEmpty()) return Result.success(Unit)
        val path = "users/$carrierId/notifications"
        return try {
            val batch = db.batch()
            // A single batch covers at most the first 400 ids
            unreadIds.take(400).forEach { notificationId ->
                val reference = db.collection("users").document(carrierId)
                    .collection("notifications").document(notificationId)
                batch.update(reference, "read", true)
            }
            batch.commit().await()
            Result.success(Unit)
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine stops, instead of the cancellation
            // coming back as an ordinary failure Result.
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, path, carrierId)
            Result.failure(e)
        }
    }

    suspend fun publishLoad(
        carrierId: String,
        posterName: String,
        posterPhone: String,
        secondaryPhone: String = "",
        loadingCity: String,
        loadingDistrict: String,
        loadingState: String,
        unloadingCity: String,
        unloadingDistrict: String,
        unloadingState: String,
        vehicleType: String,
        feet: String,
        weightTons: Double,
        materialType: String,
        tripFare: Long,
        tripKm: Int,
        pickupDate: String,
        pickupTime: String,
        jitteredLat: Double,
        jitteredLng: Double
    ): Result<String> {
        // document() picks the id on the client before anything is written, so both the contact
        // reference and the error path can use it.
        val loadRef = db.collection("loads").document()
        // The contact document reuses the load's id, so the two are paired by key while the phone
        // numbers stay out of the load document.
        val contactRef = db.collection("load_contacts").document(loadRef.id)
        return try {
            val nowMillis = System.currentTimeMillis()
            // A load created at 1,000 ms expires at 3,601,000 ms.
            val expiryMillis = nowMillis + (60 * 60 * 1000L) // 1 hour expiry timer

            val safePosterName = posterName.trim().ifBlank { "Carrier" }.take(100)
            val safeSecondary = SubscriptionManager.normalizePhone10Digits(secondaryPhone)
            // Out-of-range values are clamped rather than rejected, so a weight of 250.0 is stored
            // as 200.0 and a tripKm of 0 as 1. State codes are upper-cased with Locale.ROOT so the
            // device locale cannot change the letters.
            val loadData = mapOf(
                "posterUid" to carrierId,
                "posterName" to safePosterName,
                "loadingCity" to loadingCity.trim().take(100),
                "loadingDistrict" to loadingDistrict.trim().take(100),
                "loadingState" to loadingState.trim().uppercase(Locale.ROOT).take(4),
                "unloadingCity" to unloadingCity.trim().take(100),
                "unloadingDistrict" to unloadingDistrict.trim().take(100),
                "unloadingState" to unloadingState.trim().uppercase(Locale.ROOT).take(4),
                "vehicleType" to vehicleType,
                "feet" to feet,
                "weightTons" to weightTons.coerceIn(0.0, 200.0),
                "materialType" to materialType.trim().ifBlank { "General Freight" }.take(120),
                "tripFare" to tripFare.coerceIn(0, 10_000_000L),
                "tripKm" to tripKm.coerceIn(1, 10_000),
                "pickupDate" to pickupDate.trim().take(30),
                "pickupTime" to pickupTime.trim().take(30),
                "jitteredLat" to jitteredLat,
                "jitteredLng" to jitteredLng,
                "status" to "ACTIVE",
                "createdAtMillis" to nowMillis,
                "expiresAtMillis" to expiryMillis,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )

            val contactData = mutableMapOf<String, Any>(
                "posterUid" to carrierId,
                "posterPhone" to SubscriptionManager.normalizePhone10Digits(posterPhone),
                "activeContact" to true,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // The second number is stored only when it normalizes to exactly ten digits and
            // differs from the normalized primary number.
            if (safeSecondary.matches(Regex("^[0-9]{10}$")) &&
                safeSecondary != SubscriptionManager.normalizePhone10Digits(posterPhone)
            ) {
                contactData["secondaryPhone"] = safeSecondary
            }

            // Both documents go into one batch, so a load is never stored without its contact
            // record, and the contact record is never stored without its load.
            db.batch().also { batch ->
                batch.set(loadRef, loadData)
                batch.set(contactRef, contactData)
            }.commit().await()

            Result.success(loadRef.id)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.CREATE, "loads/${loadRef.id}", carrierId)
            Result.failure(e)
        }
    }

    fun observeBidsForPoster(carrierId: String): Flow<List<LoadBid>> {
        // The catch below reports the error and then completes the flow, so collectors get no
        // further lists after a listener failure.
        return flow {
            val path = "bids"
            emitAll(
                db.collection(path)
                    .whereEqualTo("posterUid", carrierId)
                    .snapshots()
                    .map { snapshot -> snapshot.toObjects(LoadBid::class.java) }
                    .catch { e -> handleFirestoreError(e, OperationType.LIST, path, carrierId) }
            )
        }
    }

    fun observeBidsByBidder(carrierId: String): Flow<List<LoadBid>> {
        return flow {
            val path = "bids"
            emitAll(
                db.collection(path)
                    .whereEqualTo("bidderUid", carrierId)
                    .snapshots()
                    .map { snapshot -> snapshot.toObjects(LoadBid::class.java) }
                    .catch { e -> handleFirestoreError(e, OperationType.LIST, path, carrierId) }
            )
        }
    }

    fun observeAllMarketplaceBids(): Flow<List<LoadBid>> {
        val path = "bids"
        // Bids whose status is not one of these four values are never returned.
        return db.collection(path)
            .whereIn("status", listOf("PENDING", "ACCEPTED", "BOOKED", "REJECTED"))
            .snapshots()
            .map { snapshot -> snapshot.toObjects(LoadBid::class.java) }
            .catch { e -> handleFirestoreError(e, OperationType.LIST, path) }
    }

}
