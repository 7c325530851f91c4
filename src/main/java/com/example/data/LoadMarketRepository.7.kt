package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class LoadMarketRepository(
    private val db: FirebaseFirestore
) {
    suspend fun unblockUserAccess(reviewerUid: String, user: UserProfile): Result<Unit> {
        val path = "users/${user.uid}"
        return try {
            // This check sits inside try so a blank ID comes back as a failure result rather than
            // escaping the call.
            require(user.uid.isNotBlank()) { "Missing user ID." }
            val ref = db.collection("users").document(user.uid)
            val snap = ref.get().await()
            // Firestore's update fails on a missing document, so a missing profile counts as
            // success with nothing written.
            if (snap.exists()) {
                ref.update(
                    mapOf(
                        "accessBlocked" to false,
                        "lastPaymentId" to "UNBLOCKED_BY_VIP",
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            // Rethrow cancellation so the coroutine actually stops instead of the cancel being
            // logged and returned as an ordinary failure.
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, path, reviewerUid)
            Result.failure(e)
        }
    }

    suspend fun revokeManualLoadPass(reviewerUid: String, phone: String): Result<Unit> {
        val normalized = SubscriptionManager.normalizePhone10Digits(phone)
        val path = "load_passes/$normalized"
        return try {
            require(normalized.matches(Regex("^[0-9]{10}$"))) { "Invalid phone number." }
            val ref = db.collection("load_passes").document(normalized)
            val snap = ref.get().await()
            if (snap.exists()) {
                // Setting expiry to 0 makes the pass read as already expired as well as inactive.
                ref.update(
                    mapOf(
                        "active" to false,
                        "expiresAtMillis" to 0L,
                        "grantedByUid" to reviewerUid,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, path, reviewerUid)
            Result.failure(e)
        }
    }

    suspend fun rejectPassRequest(reviewerUid: String, request: PassRequest): Result<Unit> {
        val path = "pass_requests/${request.uid}"
        return try {
            // There is no existence check here, so a missing request document throws and is
            // reported as an update failure.
            db.collection("pass_requests").document(request.uid)
                .update(mapOf(
                    "status" to "REJECTED",
                    "grantedDays" to 0,
                    "activatedAtMillis" to 0L,
                    "expiresAtMillis" to 0L,
                    "reviewedByUid" to reviewerUid,
                    "updatedAt" to FieldValue.serverTimestamp()
                )).await()

            // This runs only after the status write succeeds. If it fails, the rejection stays
            // stored but the call still returns failure.
            addNotification(
                request.uid,
                reviewerUid,
                "PASS_REJECTED",
                "Load Pass Request Declined",
                "Your 1-Month Load Market Pass request was declined. You can request again from Profile."
            )
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, path, reviewerUid)
            Result.failure(e)
        }
    }

}
