package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class LoadMarketRepository(private val db: FirebaseFirestore) {
    
    /**
     * Activates the pass and extends subscriptionExpiryMillis of user.
     */
    suspend fun approvePassRequest(
        reviewerUid: String,
        request: PassRequest,
        days: Int
    ): Result<Unit> {
        val path = "pass_requests/${request.uid}"
        return try {
            // Thrown inside try, so a bad day count is also reported and returned as a failure.
            if (days !in 1..3650) throw IllegalArgumentException("Enter validity days between 1 and 3650.")
            val activatedAtMillis = System.currentTimeMillis()
            // Multiplying as Long avoids Int overflow: 3650 days is 315,360,000,000 ms, while 30
            // days is 2,592,000,000 ms.
            val expiresAtMillis = activatedAtMillis + (days.toLong() * 24 * 60 * 60 * 1000L)
            
            val passReference = db.collection("pass_requests").document(request.uid)
            // The writes run one after another, not in a transaction, so the pass stays ACTIVE if
            // a later step throws.
            passReference.update(
                mapOf(
                    "status" to "ACTIVE",
                    "grantedDays" to days,
                    "activatedAtMillis" to activatedAtMillis,
                    "expiresAtMillis" to expiresAtMillis,
                    "reviewedByUid" to reviewerUid,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            
            // Update user document
            val userRef = db.collection("users").document(request.uid)
            val userSnap = userRef.get().await()
            // Update fails on a missing document, so a missing user document is skipped.
            if (userSnap.exists()) {
                userRef.update(
                    mapOf(
                        "subscriptionExpiryMillis" to expiresAtMillis,
                        "grantedDays" to days,
                        "accessBlocked" to false,
                        "lastPaymentId" to "VIP_${days}D",
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }

            val normalizedPhone = SubscriptionManager.normalizePhone10Digits(request.phone)
            // The load pass is written only for exactly 10 digits; other phones are skipped
            // without error.
            if (normalizedPhone.matches(Regex("^[0-9]{10}$"))) {
                upsertLoadPass(
                    reviewerUid = reviewerUid,
                    phone = normalizedPhone,
                    days = days,
                    activatedAtMillis = activatedAtMillis,
                    expiresAtMillis = expiresAtMillis
                )
            }
            
            // Send notification to user
            addNotification(
                request.uid,
                reviewerUid,
                "PASS_APPROVED",
                "Load Market Pass Activated ($days Days)",
                "Your $days-Day Load Market Pass is now active!"
            )
            Result.success(Unit)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine actually stops instead of being reported
            // as a Firestore error and returned as a failure.
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, path, reviewerUid)
            Result.failure(e)
        }
    }
}
