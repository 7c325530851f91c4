package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class LoadMarketRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

    suspend fun saveAndLockProfile(
        carrierId: String,
        ownerName: String,
        phone: String,
        email: String,
        localTrialStartMillis: Long
    ): Result<Unit> {
        val path = "users/$carrierId"
        return try {
            var cleanName = ownerName.trim()
            val finalPhone = SubscriptionManager.normalizePhone10Digits(phone)
            // Length is checked after trimming, so "  A " counts as 1 and is rejected.
            if (cleanName.length !in 2..100) {
                throw IllegalArgumentException("Enter valid Name (min 2 characters).")
            }
            if (!finalPhone.matches(Regex("^[0-9]{10}$"))) {
                throw IllegalArgumentException("Enter a valid 10-digit phone number.")
            }

            // Ensure initial doc exists first
            ensureUserDocument(carrierId, email, cleanName, localTrialStartMillis).getOrThrow()

            val snap = db.collection("users").document(carrierId).get().await()
            // Once profileSaved is true the profile is locked, and later calls fail without
            // writing.
            if (snap.getBoolean("profileSaved") == true) {
                return Result.failure(IllegalStateException("Profile is already saved and locked."))
            }

            // update() fails on a missing document, which is why ensureUserDocument runs first.
            // Only these fields change; other fields are kept.
            db.collection("users").document(carrierId).update(
                mapOf(
                    "displayName" to cleanName,
                    "ownerName" to cleanName,
                    "phone" to finalPhone,
                    "profileSaved" to true,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            // Rethrow cancellation so a cancelled caller stops instead of getting a failed Result.
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, path, carrierId)
            Result.failure(e)
        }
    }

    /**
     * Wrapping in flow attaches the listener only when collected. There is no catch here, so
     * errors reach the collector.
     */
    fun observeMyPassRequest(carrierId: String): Flow<PassRequest?> = flow {
        emitAll(
            db.collection("pass_requests").document(carrierId).snapshots()
                .map { snapshot -> snapshot.toPassRequest() }
        )
    }

    fun observeAllPassRequests(): Flow<List<PassRequest>> {
        val path = "pass_requests"
        return db.collection(path).snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { it.toPassRequest() }
            }
            .catch {
                // After an error is passed on here, this flow emits nothing more.
                e ->
                handleFirestoreError(e, OperationType.LIST, path)
            }
    }

    fun observeLoadPassForPhone(phone: String): Flow<LoadPass?> {
        val cleanPhone = SubscriptionManager.normalizePhone10Digits(phone)
        // A phone that does not normalize to exactly ten digits gives a single null and no
        // listener.
        if (!cleanPhone.matches(Regex("^[0-9]{10}$"))) {
            return flowOf(null)
        }
        val path = "load_passes/$cleanPhone"
        return db.collection("load_passes").document(cleanPhone).snapshots()
            .map { snapshot ->
                snapshot.toLoadPass()
            }
            .catch {
                e ->
                handleFirestoreError(e, OperationType.GET, path)
            }
    }

    fun observeAllLoadPasses(): Flow<List<LoadPass>> {
        val path = "load_passes"
        return db.collection(path).snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { it.toLoadPass() }
            }
            .catch {
                e ->
                handleFirestoreError(e, OperationType.LIST, path)
            }
    }
}
