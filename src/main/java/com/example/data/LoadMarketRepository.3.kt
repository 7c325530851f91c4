package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class LoadMarketRepository(
    private val db: FirebaseFirestore
) {
    // records a one-month access pass request for the carrier
    suspend fun requestOneMonthPass(carrierId: String, profile: UserProfile, email: String): Result<Unit> {
        val path = "pass_requests/$carrierId"
        return try {
            // Failed require checks throw IllegalArgumentException, which the catch returns as a
            // failure carrying this message.
            require(profile.profileSaved) { "Save your Name & Phone Number first." }
            // Falls back to displayName when ownerName is blank, capped at 100 characters.
            val name = profile.ownerName.ifBlank { profile.displayName }.trim().take(100)
            val phone = SubscriptionManager.normalizePhone10Digits(profile.phone)
            require(name.isNotEmpty()) { "Missing Name in profile." }
            require(phone.matches(Regex("^[0-9]{10}$"))) { "Missing valid 10-digit Phone Number in profile." }

            val ref = db.collection("pass_requests").document(carrierId)
            val snap = ref.get().await()
            val cleanEmail = email.ifBlank { profile.email }.trim().take(200)

            // uid and createdAt are written only on first request and kept on later ones.
            if (!snap.exists()) {
                val data = mutableMapOf<String, Any>(
                    "uid" to carrierId,
                    "ownerName" to name,
                    "phone" to phone,
                    "passName" to "Load Market Pass",
                    "requestedDays" to 30,
                    "grantedDays" to 0,
                    "status" to "PENDING",
                    "activatedAtMillis" to 0L,
                    "expiresAtMillis" to 0L,
                    "reviewedByUid" to "",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                if (cleanEmail.isNotEmpty()) data["email"] = cleanEmail
                ref.set(data).await()
            } else {
                // Re-requesting resets the pass to PENDING with zero granted days and no
                // activation or expiry.
                val updates = mutableMapOf<String, Any>(
                    "ownerName" to name,
                    "phone" to phone,
                    "passName" to "Load Market Pass",
                    "requestedDays" to 30,
                    "grantedDays" to 0,
                    "status" to "PENDING",
                    "activatedAtMillis" to 0L,
                    "expiresAtMillis" to 0L,
                    "reviewedByUid" to "",
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                // A blank email leaves any stored email unchanged.
                if (cleanEmail.isNotEmpty()) updates["email"] = cleanEmail
                ref.update(updates).await()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so it propagates instead of becoming a failure
            // Result.
            if (e is CancellationException) {
                throw e
            }
            handleFirestoreError(e, OperationType.WRITE, path, carrierId)
            Result.failure(e)
        }
    }
}
