package com.example.data

import android.content.Context
import com.example.R
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class LoadMarketRepository(
    private val db: FirebaseFirestore
) {

    constructor(context: Context) : this(
        FirebaseFirestore.getInstance(
            context.applicationContext.getString(R.string.firestore_database_id)
        )
    )

    fun observeAllMarketplaceLoads(): Flow<List<LoadListing>> {
        val path = "loads"
        return db.collection(path)
            .whereIn("status", listOf("ACTIVE", "BOOKED", "CANCELLED"))
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { it.toLoadListingOrNull() }
            }
            .catch { e ->
                handleFirestoreError(e, OperationType.LIST, path)
                emit(emptyList())
            }
    }

    fun observeActiveLoadContacts(): Flow<Map<String, LoadContact>> {
        val path = "load_contacts"
        return db.collection(path)
            .whereEqualTo("activeContact", true)
            .snapshots()
            .map { snapshot ->
                snapshot.documents.associate { doc -> doc.id to doc.toLoadContact() }
            }
            .catch { e ->
                handleFirestoreError(e, OperationType.LIST, path)
                emit(emptyMap())
            }
    }

    fun observeBookedLoadContactsForPoster(carrierId: String): Flow<Map<String, LoadContact>> {
        if (carrierId.isBlank()) return flowOf(emptyMap())
        val path = "load_contacts"
        return db.collection(path)
            .whereEqualTo("posterUid", carrierId)
            .snapshots()
            .map { snap -> snap.documents.associate { it.id to it.toLoadContact() } }
            .catch { e ->
                handleFirestoreError(e, OperationType.LIST, path, carrierId)
                emit(emptyMap())
            }
    }

    fun observeBookedLoadContactsForBidder(carrierId: String): Flow<Map<String, LoadContact>> {
        if (carrierId.isBlank()) return flowOf(emptyMap())
        val path = "load_contacts"
        return db.collection(path)
            .whereEqualTo("bookedBidderUid", carrierId)
            .snapshots()
            .map { snap -> snap.documents.associate { it.id to it.toLoadContact() } }
            .catch { e ->
                handleFirestoreError(e, OperationType.LIST, path, carrierId)
                emit(emptyMap())
            }
    }

    fun observeUserProfile(carrierId: String): Flow<UserProfile?> = flow {
        // Re-emit the profile on every change of the user document
        db.collection("users").document(carrierId)
            .snapshots()
            .collect { docSnap ->
                if (docSnap.exists()) {
                    val profile = UserProfile(
                        carrierId = carrierId,
                        percent = docSnap.getLong("percent")?.toInt() ?: 95,
                        totalDeductedBob = docSnap.getDouble("totalDeductedBob") ?: 0.0,
                        points = docSnap.getLong("points")?.toInt() ?: 0,
                        transactions = (docSnap.get("transactions") as? List<*>)?.mapNotNull { it as? Map<String, Any> } ?: emptyList()
                    )
                    emit(profile)
                } else {
                    emit(null)
                }
            }
    }

    suspend fun ensureUserDocument(
        carrierId: String,
        email: String = "",
        displayName: String = "",
        localTrialStartMillis: Long = System.currentTimeMillis()
    ): Result<Unit> {
        if (carrierId.isBlank()) return Result.failure(IllegalArgumentException("Missing carrier ID"))
        val path = "users/$carrierId"

        return try {
            val docRef = db.collection("users").document(carrierId)
            val snapshot = docRef.get().await()
            val safeName = displayName.trim().ifBlank { "Carrier" }.take(100)
            val safeEmail = email.trim().take(200)

            if (!snapshot.exists()) {
                val initialData = mutableMapOf<String, Any>(
                    "uid" to carrierId,
                    "displayName" to safeName,
                    "profileSaved" to false,
                    "trialStartMillis" to localTrialStartMillis,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                if (safeEmail.isNotEmpty()) {
                    initialData["email"] = safeEmail
                }
                docRef.set(initialData).await()
            } else {
                val existingTrialStartMillis = snapshot.getLong("trialStartMillis") ?: 0L
                val existingEmail = snapshot.getString("email").orEmpty()

                val needsUpdate = existingTrialStartMillis <= 0L || (existingEmail.isBlank() && safeEmail.isNotEmpty())

                if (needsUpdate) {
                    val updateMap = mutableMapOf<String, Any>()
                    if (existingTrialStartMillis <= 0L) {
                        updateMap["trialStartMillis"] = localTrialStartMillis
                    }
                    if (existingEmail.isBlank() && safeEmail.isNotEmpty()) {
                        updateMap["email"] = safeEmail
                    }
                    updateMap["updatedAt"] = FieldValue.serverTimestamp()
                    docRef.update(updateMap).await()
                }
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path, carrierId)
            Result.failure(e)
        }
    }

    fun observeAllUsers(): Flow<List<UserProfile>> {
        val path = "users"
        return db.collection(path).snapshots().map { snapshot ->
            snapshot.documents.mapNotNull { docSnap ->
                UserProfile(
                    carrierId = docSnap.id,
                    percent = docSnap.getLong("percent")?.toInt() ?: 95,
                    totalDeductedBob = docSnap.getDouble("totalDeductedBob") ?: 0.0,
                    points = docSnap.getLong("points")?.toInt() ?: 0,
                    transactions = (docSnap.get("transactions") as? List<*>)?.mapNotNull {
                        it as? Map<String, Any>
                    } ?: emptyList(),
                    email = docSnap.getString("email").orEmpty(),
                    displayName = docSnap.getString("displayName").orEmpty(),
                    phone = docSnap.getString("phone").orEmpty(),
                    ownerFullName = docSnap.getString("ownerFullName").orEmpty(),
                    ownerPhone = docSnap.getString("ownerPhone").orEmpty(),
                    ownerEmail = docSnap.getString("ownerEmail").orEmpty(),
                    profileSaved = docSnap.getBoolean("profileSaved") ?: false,
                    profileLocked = docSnap.getBoolean("profileLocked") ?: false,
                    profileSavedAtMillis = docSnap.getLong("profileSavedAtMillis") ?: 0L,
                    profileLockedAtMillis = docSnap.getLong("profileLockedAtMillis") ?: 0L,
                    ownerEditWindowEndsMillis = docSnap.getLong("ownerEditWindowEndsMillis") ?: 0L,
                    ownerProfileRevision = docSnap.getLong("ownerProfileRevision")?.toInt() ?: 0,
                    trialStartMillis = docSnap.getLong("trialStartMillis") ?: 0L
                )
            }
        }.catch { e ->
            handleFirestoreError(e, OperationType.LIST, path)
            emit(emptyList())
        }
    }

}
