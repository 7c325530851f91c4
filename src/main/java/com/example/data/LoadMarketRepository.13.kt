package com.example.data

import com.google.firebase.Firebase
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.firestore
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class LoadMarketRepository {

    private val db = Firebase.firestore

    /** Emits the IDs of shared loads that already have a booking. */
    fun observeBookedSharedLoadIds(): Flow<Set<String>> {
        val path = "shared_load_bookings"
        // Documents with no bookedAtMillis, or a value of 0 or less, do not count as booked.
        return db.collection(path)
            .whereGreaterThan("bookedAtMillis", 0L)
            .snapshots()
            .map { snapshot -> snapshot.documents.map { it.id }.toSet() }
            .catch { e ->
                handleFirestoreError(e, OperationType.READ, path, null)
                // After an error the flow emits an empty set once and then completes, so no later
                // booking changes arrive.
                emit(emptySet())
            }
    }

    suspend fun markSharedLoadBooked(carrierId: String, rawSharedLoadId: String): Result<Unit> {
        val cleanDocId = SharedTransportRepository.sanitizeBookingDocId(rawSharedLoadId)
        // A blank ID after sanitizing fails before any Firestore call is made.
        if (cleanDocId.isBlank()) return Result.failure(IllegalArgumentException("Missing shared load ID"))
        val path = "shared_load_bookings/$cleanDocId"
        return try {
            val bookingRef = db.collection("shared_load_bookings").document(cleanDocId)
            val snap = bookingRef.get().await()
            val nowMs = System.currentTimeMillis()
            // Only a new booking gets createdAt; updates keep the original one while replacing the
            // carrier and time.
            if (!snap.exists()) {
                bookingRef.set(
                    mapOf(
                        "loadId" to cleanDocId,
                        "bookedByUid" to carrierId,
                        "bookedAtMillis" to nowMs,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                bookingRef.update(
                    mapOf(
                        "bookedByUid" to carrierId,
                        "bookedAtMillis" to nowMs,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops, instead of being
            // reported as a failed write.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path, carrierId)
            Result.failure(e)
        }
    }
}
