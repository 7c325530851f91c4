package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.tasks.await

// Suspend operations that grant manual load passes, store a pass record, add
// user notifications, and mark a notification as read, plus the notification flow.
class LoadMarketRepository(private val db: FirebaseFirestore) {
    suspend fun grantManualLoadPass(reviewerUid: String, phone: String, days: Int): Result<Unit> {
        val cleanPhone = SubscriptionManager.normalizePhone10Digits(phone)
        val path = "load_passes/$cleanPhone"
        return try {
            // Validation runs inside the try, so a bad phone or day count also comes back as
            // Result.failure and goes through handleFirestoreError.
            require(cleanPhone.matches(Regex("^[0-9]{10}$"))) {
                "Enter a valid 10-digit phone number."
            }
            require(days in 1..3650) { "Enter validity days between 1 and 3650." }
            val now = System.currentTimeMillis()
            // The Long literals keep the math out of Int range: 3650 days is 315,360,000,000 ms.
            val expiry = now + days * 24L * 60L * 60L * 1000L
            upsertLoadPass(
                reviewerUid = reviewerUid,
                phone = cleanPhone,
                days = days,
                activatedAtMillis = now,
                expiresAtMillis = expiry
            )
            Result.success(Unit)
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as
            // a failed grant.
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.WRITE, path, reviewerUid)
            Result.failure(e)
        }
    }

    private suspend fun upsertLoadPass(
        reviewerUid: String,
        phone: String,
        days: Int,
        activatedAtMillis: Long,
        expiresAtMillis: Long
    ) {
        val passRef = db.collection("load_passes").document(phone)
        val snapshot = passRef.get().await()
        // A new pass gets phone and createdAt. Re-granting leaves both untouched and replaces the
        // validity window with one measured from now.
        if (!snapshot.exists()) {
            passRef.set(
                mapOf(
                    "phone" to phone,
                    "passName" to "Load Market Pass",
                    "grantedDays" to days,
                    "active" to true,
                    "activatedAtMillis" to activatedAtMillis,
                    "expiresAtMillis" to expiresAtMillis,
                    "grantedByUid" to reviewerUid,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
        } else {
            passRef.update(
                mapOf(
                    "passName" to "Load Market Pass",
                    "grantedDays" to days,
                    "active" to true,
                    "activatedAtMillis" to activatedAtMillis,
                    "expiresAtMillis" to expiresAtMillis,
                    "grantedByUid" to reviewerUid,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
        }
    }

    fun observeNotifications(carrierId: String): Flow<List<UserNotification>> = flow {
        emit(emptyList<UserNotification>())
    }

    suspend fun addNotification(
        targetUid: String,
        senderUid: String,
        type: String,
        title: String,
        message: String,
        loadId: String = ""
    ): Result<Unit> {
        val path = "users/$targetUid/notifications"
        return try {
            // document() with no argument picks a new random id, so each call adds a separate
            // notification.
            val notificationRef = db.collection("users").document(targetUid).collection("notifications").document()
            // Title and message are cut to 120 and 500 characters before storing.
            val payload = mutableMapOf<String, Any>(
                "userId" to targetUid,
                "senderUid" to senderUid,
                "type" to type,
                "title" to title.take(120),
                "message" to message.take(500),
                "read" to false,
                "createdAtMillis" to System.currentTimeMillis(),
                "createdAt" to FieldValue.serverTimestamp()
            )
            // A blank loadId, including the empty default, leaves the field absent rather than
            // storing an empty string.
            if (loadId.isNotBlank()) {
                payload["loadId"] = loadId
            }
            notificationRef.set(payload).await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.CREATE, path, senderUid)
            Result.failure(e)
        }
    }

    suspend fun markNotificationRead(carrierId: String, notificationId: String): Result<Unit> {
        val path = "users/$carrierId/notifications/$notificationId"
        return try {
            // update() fails if the notification document does not exist, and the failure is
            // returned as Result.failure.
            db.collection("users").document(carrierId).collection("notifications").document(notificationId)
                .update(mapOf("read" to true))
                .await()
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, path, carrierId)
            Result.failure(e)
        }
    }

}
