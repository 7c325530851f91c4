package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class LoadMarketRepository(private val db: FirebaseFirestore) {

    suspend fun removeUserPassAndUpdateBlock(
        reviewerUid: String,
        user: UserProfile,
        blockAccess: Boolean
    ): Result<Unit> {
        // This user path is reported for failures in every step, including the other collections.
        val path = "users/${user.uid}"
        return try {
            // A blank uid throws inside the try, so it comes back as Result.failure and is
            // reported too; nothing is written.
            require(user.uid.isNotBlank()) { "Missing user ID." }

            // 1. Update User Profile in DB
            val userRef = db.collection("users").document(user.uid)
            // Firestore update() fails on a missing document, so absent docs are skipped, not
            // created.
            if (userRef.get().await().exists()) {
                userRef.update(mapOf(
                    "subscriptionExpiryMillis" to 0L,
                    "grantedDays" to 0,
                    "accessBlocked" to blockAccess,
                    "lastPaymentId" to if (blockAccess) "BLOCKED_BY_VIP" else "PASS_REMOVED",
                    "updatedAt" to FieldValue.serverTimestamp()
                )).await()
            }

            // 2. Reject the user's pass request
            val requestRef = db.collection("pass_requests").document(user.uid)
            // Steps are separate writes, not a batch; a failure here leaves the profile update
            // already applied.
            if (requestRef.get().await().exists()) {
                requestRef.update(mapOf(
                    "status" to "REJECTED",
                    "grantedDays" to 0,
                    "activatedAtMillis" to 0L,
                    "expiresAtMillis" to 0L,
                    "reviewedByUid" to reviewerUid,
                    "updatedAt" to FieldValue.serverTimestamp()
                )).await()
            }

            // 3. Deactivate the pass doc keyed by the phone number
            val digits10 = SubscriptionManager.normalizePhone10Digits(user.phone)
            // Phones that don't normalize to exactly 10 digits skip pass deactivation without
            // failing the call.
            if (digits10.matches(Regex("^[0-9]{10}$"))) {
                val passRef = db.collection("load_passes").document(digits10)
                if (passRef.get().await().exists()) {
                    passRef.update(mapOf(
                        "active" to false,
                        "expiresAtMillis" to 0L,
                        "grantedByUid" to reviewerUid,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )).await()
                }
            }

            // Notify the user
            addNotification(
                user.uid,
                reviewerUid,
                "PASS_REJECTED",
                if (blockAccess) "Access Blocked by VIP Admin" else "Load Pass Removed",
                if (blockAccess) "Your access has been blocked by VIP Access." else "Your Load Market Pass was removed by VIP Access."
            )

            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path, reviewerUid)
            Result.failure(e)
        }
    }
}
