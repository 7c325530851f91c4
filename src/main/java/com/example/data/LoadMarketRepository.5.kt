package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class LoadMarketRepository {
    private val db = FirebaseFirestore.getInstance()

    // Grants a load market pass to a user: updates the user and pass request records, stores the pass
    // when the phone number is valid, and then sends an approval notification. Failures are reported
    // through the Firestore error handler.
    suspend fun grantUserPass(reviewerUid: String, user: UserProfile, days: Int): Result<Unit> {
        val userPath = "users/${user.uid}"
        return try {
            // A failed require throws IllegalArgumentException, which is reported and returned as
            // a failure below.
            require(user.uid.isNotBlank()) { "Missing user ID." }
            require(days in 1..3650) { "Enter validity days between 1 and 3650." }

            val now = System.currentTimeMillis()
            // Int days times a Long constant gives Long arithmetic, so 3650 days (315,360,000,000
            // ms) cannot overflow. For example, 30 days adds 2,592,000,000 ms.
            val expiry = now + days * 86_400_000L

            db.collection("users").document(user.uid).let { ref ->
                if (ref.get().await().exists()) {
                    ref.update(
                        mapOf(
                            "subscriptionExpiryMillis" to expiry,
                            "grantedDays" to days,
                            "accessBlocked" to false,
                            "lastPaymentId" to "VIP_${days}D",
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    ).await()
                }
            }

            db.collection("pass_requests").document(user.uid).let { ref ->
                val snapshot = ref.get().await()
                if (snapshot.exists()) {
                    ref.update(
                        mapOf(
                            "status" to "ACTIVE",
                            "grantedDays" to days,
                            "activatedAtMillis" to now,
                            "expiresAtMillis" to expiry,
                            "reviewedByUid" to reviewerUid,
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    ).await()
                }
            }

            val loadPhone = SubscriptionManager.normalizePhone10Digits(user.phone)
            // Without ten digits no pass is stored, but the notification is still sent.
            if (loadPhone.matches(Regex("^[0-9]{10}$"))) {
                upsertLoadPass(reviewerUid, loadPhone, days, now, expiry)
            }

            addNotification(
                user.uid,
                reviewerUid,
                "PASS_APPROVED",
                "Load Market Pass Activated ($days Days)",
                "VIP Access activated your $days-Day Load Market Pass!"
            )
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
            throw e
        } catch (e: Exception) {
            // Every failure is reported against the user path, even when a later step failed.
            handleFirestoreError(e, OperationType.UPDATE, userPath, reviewerUid)
            Result.failure(e)
        }
    }
}
