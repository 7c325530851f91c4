/*
 * Provides Firestore reads and writes for a freight load marketplace: live flows over loads, load
 * contacts, bids, user profiles, pass requests, load passes, notifications and shared-load
 * bookings, plus suspend writers that return Result. Each observer builds a query, passes its
 * snapshot flow to a mapping flow and attaches a catch, so listener errors go to a handler instead
 * of reaching the collector. Writers validate input, often read a document to choose between set
 * and update, then write. Any Exception except cancellation goes through handleFirestoreError and
 * returns as Result.failure. Booking changes use one write batch; pass grants write collections in
 * sequence, then call addNotification.
 */
package com.example.data

import android.util.Log
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.snapshots
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.tasks.await

/**
 * Holds only the Firestore instance and no other state; every method builds fresh references from
 * it. db is internal so helper flow objects that receive this@LoadMarketRepository can run their
 * own queries through it.
 */
class LoadMarketRepository(
    internal val db: FirebaseFirestore
) {

    /**
     * The server-side whereIn keeps only loads with status ACTIVE, BOOKED or CANCELLED, so a load
     * in any other status never reaches collectors. MarketplaceLoadsFlow turns each snapshot of
     * the query into the emitted list, and the path string goes to the catch handler so its report
     * names the collection.
     */
    fun observeAllMarketplaceLoads(): Flow<List<LoadListing>> {
        val path = "loads"
        return MarketplaceLoadsFlow(db.collection(path)
            .whereIn("status", listOf("ACTIVE", "BOOKED", "CANCELLED"))
            .snapshots())
            .catch { e -> MarketplaceLoadsCatchHandler(path)(this, e) }
    }

    /**
     * Only contact documents with activeContact == true are streamed. markBidBooked and
     * markLoadBookedDirectly set that flag false and cancelBooking sets it back to true, so a
     * load's contact leaves and rejoins this map as its booking changes.
     */
    fun observeActiveLoadContacts(): Flow<Map<String, LoadContact>> {
        val path = "load_contacts"
        return ActiveLoadContactsFlow(db.collection(path)
            .whereEqualTo("activeContact", true)
            .snapshots())
            .catch { e -> ActiveLoadContactsErrorHandler(path).handle(this, e) }
    }

    /**
     * A blank carrierId returns a one-shot empty map and attaches no listener. Otherwise contacts
     * are matched only on posterUid, so the query returns both active and booked contacts of that
     * poster; it does not filter on booking state.
     */
    fun observeBookedLoadContactsForPoster(carrierId: String): Flow<Map<String, LoadContact>> {
        if (carrierId.isBlank()) return flowOf(emptyMap())
        val path = "load_contacts"
        return BookedContactsMapFlow(db.collection(path)
            .whereEqualTo("posterUid", carrierId)
            .snapshots())
            .catch { e -> handleBookedContactsError(e, path, carrierId) }
    }

    /**
     * Has the same shape as the poster variant but matches on bookedBidderUid. markBidBooked
     * writes that field into the contact and cancelBooking clears it to "", so a contact matches
     * here only while that bidder's booking stands.
     */
    fun observeBookedLoadContactsForBidder(carrierId: String): Flow<Map<String, LoadContact>> {
        if (carrierId.isBlank()) return flowOf(emptyMap())
        val path = "load_contacts"
        return BookedContactsMapFlow(db.collection(path)
            .whereEqualTo("bookedBidderUid", carrierId)
            .snapshots())
            .catch { e -> handleBookedContactsError(e, path, carrierId) }
    }

    /**
     * Real-time observer for a user's Firestore profile document. A blank [carrierId] emits a single
     * null [UserProfile].
     */
    fun observeUserProfile(carrierId: String): Flow<UserProfile?> {
        // Because the blank check and the listener both sit inside flow { }, nothing runs until
        // collection, and each collector gets its own snapshot listener.
        return flow {
            if (carrierId.isBlank()) {
                emit(null)
                return@flow
            }
            // path is used only in the warning message; the reference is built separately from the
            // collection and document id.
            val path = "users/$carrierId"
            val ref = db.collection("users").document(carrierId)
            val snapshotsFlow = ref.snapshots()
            // A missing document maps to null, so collectors cannot tell absence from a listener
            // failure.
            emitAll(
                UserProfileMappedFlow(snapshotsFlow).catch { e ->
                    // Listener failures end the stream with a null profile instead of crashing the collector
                    Log.w("LoadMarketRepository", "Failed to observe $path (carrierId=$carrierId)", e)
                    // After this fallback emission the catch operator completes the flow, so the
                    // collector gets no later profile updates unless it collects again.
                    emit(null)
                }
            )
        }
    }

    /**
     * Reads the user document once, then either creates it or patches only the fields that are
     * missing. It never overwrites uid, displayName or a positive trialStartMillis, so repeated
     * calls leave an existing profile as it is. A blank carrierId fails before any Firestore call
     * and without going through handleFirestoreError.
     */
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
            // Example: displayName "   " becomes "Carrier", and a 150-character name keeps its
            // first 100 characters. Email is trimmed and capped at 200 characters, and an empty
            // email is never written.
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
                // A missing trialStartMillis field reads as null and maps to 0, which counts as no
                // trial recorded.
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
                    // update instead of set, so fields not in updateMap, such as profileSaved and
                    // displayName, keep their stored values.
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

    /**
     * Streams the whole users collection with no query filter, so a change to any user document
     * produces a new emission.
     */
    fun observeAllUsers(): Flow<List<UserProfile>> {
        val path = "users"
        return UsersSortedFlow(db.collection(path).snapshots())
            .catch { e -> UsersFlowErrorHandler(path).handle(this, e) }
    }

    /**
     * Validates name and phone, makes sure the user document exists, then writes name and phone
     * together with profileSaved = true once. After that it refuses any further save. Validation
     * failures are thrown inside the try, so they also pass through handleFirestoreError before
     * the failure is returned.
     */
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
            // The length is checked after trimming. Example: "  A " trims to "A" (length 1) and is
            // rejected, and a 101-character name is also rejected.
            if (cleanName.length !in 2..100) {
                throw IllegalArgumentException("Enter valid Name (min 2 characters).")
            }
            // The normalizer's output must be exactly ten ASCII digits. A nine-digit result fails
            // here, before any network call.
            if (!finalPhone.matches(Regex("^[0-9]{10}$"))) {
                throw IllegalArgumentException("Enter a valid 10-digit phone number.")
            }

            // Ensure initial doc exists first
            ensureUserDocument(carrierId, email, cleanName, localTrialStartMillis).getOrThrow()

            val snap = db.collection("users").document(carrierId).get().await()
            // The check reads the document after it is created, so it sees a lock set by an
            // earlier save. Returning here leaves the try without reaching the catch, so this
            // failure is not passed to handleFirestoreError.
            if (snap.getBoolean("profileSaved") == true) {
                return Result.failure(IllegalStateException("Profile is already saved and locked."))
            }

            // displayName and ownerName both receive the same cleaned name. requestOneMonthPass
            // reads ownerName first and falls back to displayName.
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
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, path, carrierId)
            Result.failure(e)
        }
    }

    /**
     * Wrapping in flow attaches the listener only when collected.
     */
    fun observeMyPassRequest(carrierId: String): Flow<PassRequest?> = flow {
        // Hands the collector and the repository, for its db, to MyPassRequestFlow; the blank-id
        // handling, if any, lives there.
        MyPassRequestFlow(carrierId, this@LoadMarketRepository)(this)
    }

    /**
     * Streams every pass request document without a filter, in all statuses.
     */
    fun observeAllPassRequests(): Flow<List<PassRequest>> {
        val path = "pass_requests"
        return PassRequestsFlow(db.collection(path).snapshots())
            .catch {
                e ->
                PassRequestsCatchHandler(path)(this, e)
            }
    }

    /**
     * Validation runs when this method is called, but the listener is attached only on collection.
     * A phone that does not normalize to ten digits returns a single null. The document id is the
     * normalized phone, the same key upsertLoadPass writes under.
     */
    fun observeLoadPassForPhone(phone: String): Flow<LoadPass?> {
        val cleanPhone = SubscriptionManager.normalizePhone10Digits(phone)
        if (!cleanPhone.matches(Regex("^[0-9]{10}$"))) {
            return flowOf(null)
        }
        val path = "load_passes/$cleanPhone"
        return db.collection("load_passes").document(cleanPhone).snapshots()
            .toLoadPass()
            .catch {
                e ->
                handleLoadPassForPhoneError(e, path)
            }
    }

    /**
     * Streams every load pass document, including ones deactivated by revokeManualLoadPass or
     * removeUserPassAndUpdateBlock.
     */
    fun observeAllLoadPasses(): Flow<List<LoadPass>> {
        val path = "load_passes"
        return AllLoadPassesFlow(db.collection(path).snapshots())
            .catch {
                e ->
                handleLoadPassesError(e, path)
            }
    }

    // records a one-month access pass request for the carrier
    suspend fun requestOneMonthPass(carrierId: String, profile: UserProfile, email: String): Result<Unit> {
        val path = "pass_requests/$carrierId"
        return try {
            // Each require throws IllegalArgumentException with its message. The exception is
            // caught below, reported and returned as failure, and all these checks run before any
            // Firestore read.
            require(profile.profileSaved) { "Save your Name & Phone Number first." }
            // ownerName is used when non-blank, otherwise displayName, then trimmed and capped at
            // 100. Example: ownerName "" with displayName " Ab " gives "Ab".
            val name = profile.ownerName.ifBlank { profile.displayName }.trim().take(100)
            val phone = SubscriptionManager.normalizePhone10Digits(profile.phone)
            require(name.isNotEmpty()) { "Missing Name in profile." }
            require(phone.matches(Regex("^[0-9]{10}$"))) { "Missing valid 10-digit Phone Number in profile." }

            val ref = db.collection("pass_requests").document(carrierId)
            val snap = ref.get().await()
            // A non-blank email argument wins over the profile's email. If both are blank the
            // email field is left out of the write.
            val cleanEmail = email.ifBlank { profile.email }.trim().take(200)

            // A first request creates the document with uid and createdAt. A repeat request goes
            // to the else branch and resets every pass field to PENDING with zero days and times,
            // so an ACTIVE or REJECTED request becomes pending again while uid and createdAt keep
            // their first values.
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
                if (cleanEmail.isNotEmpty()) updates["email"] = cleanEmail
                ref.update(updates).await()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) {
                throw e
            }
            handleFirestoreError(e, OperationType.WRITE, path, carrierId)
            Result.failure(e)
        }
    }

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
            // The range check is inside the try, so days such as 0 or 4000 come back as a reported
            // failure, not an uncaught exception.
            if (days !in 1..3650) throw IllegalArgumentException("Enter validity days between 1 and 3650.")
            val activatedAtMillis = System.currentTimeMillis()
            // days is widened to Long before multiplying. Example: 30 days adds 2,592,000,000 ms,
            // and 3650 days adds 315,360,000,000 ms, which is beyond the Int range.
            val expiresAtMillis = activatedAtMillis + (days.toLong() * 24 * 60 * 60 * 1000L)
            
            val passReference = db.collection("pass_requests").document(request.uid)
            // The request document is written first with update, which fails if it does not exist.
            // In that case the user, load pass and notification steps never run.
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
            // The user document is updated only if it exists; a missing user is skipped and the
            // approval still succeeds. lastPaymentId encodes the days, for example "VIP_30D" for
            // 30.
            val userSnap = userRef.get().await()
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
            // A load pass is stored only for a phone that normalizes to ten digits. If
            // upsertLoadPass throws, the exception lands in the catch after the request and user
            // writes have already been committed, because these writes are sequential, not
            // batched.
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
            // addNotification catches and reports its own errors and returns a Result that is
            // ignored here, so a failed notice still ends in success.
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Reported under the pass request path with the reviewer's uid, even when the user or
            // load pass write is the one that failed.
            handleFirestoreError(e, OperationType.UPDATE, path, reviewerUid)
            Result.failure(e)
        }
    }

    // Grants a load market pass to a user: updates the user and pass request records, stores the pass
    // when the phone number is valid, and then sends an approval notification. Failures are reported
    // through the Firestore error handler.
    suspend fun grantUserPass(reviewerUid: String, user: UserProfile, days: Int): Result<Unit> {
        val userPath = "users/${user.uid}"
        return try {
            require(user.uid.isNotBlank()) { "Missing user ID." }
            require(days in 1..3650) { "Enter validity days between 1 and 3650." }

            val now = System.currentTimeMillis()
            // days is an Int, but 86_400_000L is a Long, so the product is a Long. Example: 3650
            // days gives 315,360,000,000 ms with no Int overflow.
            val expiry = now + days * 86_400_000L

            // Unlike approvePassRequest, the user document is written first and the pass request
            // is optional. Both use read-then-update, so a user with no request document gets no
            // request record.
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

            // The request receives the same now and expiry values as the user document, so the two
            // records agree on the pass window.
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
            throw e
        } catch (e: Exception) {
            // Every failure is reported under the user's path, whichever of the writes actually
            // failed.
            handleFirestoreError(e, OperationType.UPDATE, userPath, reviewerUid)
            Result.failure(e)
        }
    }

    /**
     * Reverses a grant across users, pass_requests and load_passes, in that order, skipping each
     * step whose document is missing. blockAccess sets accessBlocked and picks the lastPaymentId
     * marker. Passing false writes accessBlocked = false, so it also lifts an earlier block.
     */
    suspend fun removeUserPassAndUpdateBlock(
        reviewerUid: String,
        user: UserProfile,
        blockAccess: Boolean
    ): Result<Unit> {
        val path = "users/${user.uid}"
        return try {
            require(user.uid.isNotBlank()) { "Missing user ID." }

            // 1. Update User Profile in DB
            val userRef = db.collection("users").document(user.uid)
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
            if (digits10.matches(Regex("^[0-9]{10}$"))) {
                val passRef = db.collection("load_passes").document(digits10)
                // The pass document is deactivated, not deleted. grantedByUid is overwritten with
                // the revoking reviewer.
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

            // The notification's Result is ignored here too, so the removal reports success even
            // if the notice was not written.
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path, reviewerUid)
            Result.failure(e)
        }
    }

    /**
     * Changes only accessBlocked and the marker. Expiry and granted days stay as they are, and
     * after a block through removeUserPassAndUpdateBlock they are already 0, so unblocking does
     * not restore a pass. A missing user document gives success with nothing written.
     */
    suspend fun unblockUserAccess(reviewerUid: String, user: UserProfile): Result<Unit> {
        val path = "users/${user.uid}"
        return try {
            require(user.uid.isNotBlank()) { "Missing user ID." }
            val ref = db.collection("users").document(user.uid)
            val snap = ref.get().await()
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
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.UPDATE, path, reviewerUid)
            Result.failure(e)
        }
    }

    suspend fun revokeManualLoadPass(reviewerUid: String, phone: String): Result<Unit> {
        val normalized = SubscriptionManager.normalizePhone10Digits(phone)
        // path is built from the normalizer's output before validation, so an invalid phone is
        // reported under whatever string that produced.
        val path = "load_passes/$normalized"
        return try {
            require(normalized.matches(Regex("^[0-9]{10}$"))) { "Invalid phone number." }
            val ref = db.collection("load_passes").document(normalized)
            val snap = ref.get().await()
            // A missing pass document gives success with nothing written. An existing one is
            // deactivated with expiry 0, the same fields removeUserPassAndUpdateBlock writes.
            if (snap.exists()) {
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
            // There is no existence read: update fails on a missing request document, and then no
            // notification is sent. The message invites a new request, which requestOneMonthPass
            // handles by resetting the document to PENDING.
            db.collection("pass_requests").document(request.uid)
                .update(mapOf(
                    "status" to "REJECTED",
                    "grantedDays" to 0,
                    "activatedAtMillis" to 0L,
                    "expiresAtMillis" to 0L,
                    "reviewedByUid" to reviewerUid,
                    "updatedAt" to FieldValue.serverTimestamp()
                )).await()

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

    suspend fun grantManualLoadPass(reviewerUid: String, phone: String, days: Int): Result<Unit> {
        val cleanPhone = SubscriptionManager.normalizePhone10Digits(phone)
        val path = "load_passes/$cleanPhone"
        return try {
            require(cleanPhone.matches(Regex("^[0-9]{10}$"))) {
                "Enter a valid 10-digit phone number."
            }
            require(days in 1..3650) { "Enter validity days between 1 and 3650." }
            val now = System.currentTimeMillis()
            // The 24L literal makes the whole product a Long. Example: 1 day gives 86,400,000 ms
            // and 3650 days gives 315,360,000,000 ms. The pass is keyed by phone alone, with no
            // user or request document involved.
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
            if (e is kotlinx.coroutines.CancellationException) throw e
            handleFirestoreError(e, OperationType.WRITE, path, reviewerUid)
            Result.failure(e)
        }
    }

    /**
     * Has no catch of its own, so any Firestore exception propagates to the calling method's
     * catch. Creating stores phone and createdAt. Updating leaves those fields untouched and
     * overwrites the window, so a re-grant replaces the expiry rather than extending it. Example:
     * a pass ending in 10 days, re-granted for 30, ends 30 days from now.
     */
    private suspend fun upsertLoadPass(
        reviewerUid: String,
        phone: String,
        days: Int,
        activatedAtMillis: Long,
        expiresAtMillis: Long
    ) {
        val passRef = db.collection("load_passes").document(phone)
        val snapshot = passRef.get().await()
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
        // Runs inside the flow builder, so observeNotificationsBlock starts only when the flow is
        // collected.
        observeNotificationsBlock(carrierId, this@LoadMarketRepository)
    }

    /**
     * Writes one notification under users/{targetUid}/notifications and never throws except on
     * cancellation. Failures are reported and returned as a Result, which every caller in this
     * class ignores.
     */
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
            // document() with no argument creates a random id locally, without a network call; set
            // then creates that document.
            val notificationRef = db.collection("users").document(targetUid).collection("notifications").document()
            // Title is capped at 120 characters and message at 500. createdAtMillis records the
            // client clock, and createdAt records the server's time of the write.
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
            // loadId is written only when non-blank, so the pass-related notices carry no loadId
            // field.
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
            // Only the read flag changes. update fails if the notification does not exist, and
            // that failure is reported and returned.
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

    suspend fun markAllNotificationsRead(carrierId: String, unreadIds: List<String>): Result<Unit> {
        // An empty list returns success without creating a batch.
        if (unreadIds.isEmpty()) return Result.success(Unit)
        val path = "users/$carrierId/notifications"
        return try {
            val batch = db.batch()
            // A single batch covers at most the first 400 ids
            unreadIds.take(400).forEach { notificationId ->
                val reference = db.collection("users").document(carrierId)
                    .collection("notifications").document(notificationId)
                // Only the first 400 ids are queued, so further ids stay unread after this call.
                // The commit applies all queued updates or none, so a single missing notification
                // fails the whole batch.
                batch.update(reference, "read", true)
            }
            batch.commit().await()
            Result.success(Unit)
        } catch (e: Exception) {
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
        // document() creates the id locally before the try. The contact document reuses that id,
        // and the catch can report loads/{id} even when nothing was written.
        val loadRef = db.collection("loads").document()
        val contactRef = db.collection("load_contacts").document(loadRef.id)
        return try {
            val nowMillis = System.currentTimeMillis()
            // Expiry is the creation time plus IndianTransportConstants.ONE_HOUR_MILLIS, stored
            // with the load as expiresAtMillis.
            val expiryMillis = nowMillis + IndianTransportConstants.ONE_HOUR_MILLIS

            val safePosterName = posterName.trim().ifBlank { "Carrier" }.take(100)
            val safeSecondary = SubscriptionManager.normalizePhone10Digits(secondaryPhone)
            // Values are clamped and trimmed before storage. Examples: weightTons 250 becomes
            // 200.0 and -1 becomes 0.0, tripFare above 10,000,000 becomes 10,000,000, tripKm 0
            // becomes 1, and state " mh " becomes "MH" (at most 4 characters). vehicleType and
            // feet are stored as given. Phones stay out of this document.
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

            // Phones live only in load_contacts, keyed by the same id as the load. The primary
            // phone is stored in normalized form without the ten-digit check applied to the
            // secondary.
            val contactData = mutableMapOf<String, Any>(
                "posterUid" to carrierId,
                "posterPhone" to SubscriptionManager.normalizePhone10Digits(posterPhone),
                "activeContact" to true,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // The secondary phone is kept only if it is ten digits and differs from the normalized
            // primary. Example: the same number entered twice is omitted.
            if (safeSecondary.matches(Regex("^[0-9]{10}$")) &&
                safeSecondary != SubscriptionManager.normalizePhone10Digits(posterPhone)
            ) {
                contactData["secondaryPhone"] = safeSecondary
            }

            // Both documents go in one batch, so either both exist after the commit or neither
            // does.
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

    /**
     * Real-time stream of every bid placed on loads posted by [carrierId] (matched on the bid's
     * `posterUid` field). A blank [carrierId] yields a single empty list.
     */
    fun observeBidsForPoster(carrierId: String): Flow<List<LoadBid>> =
        flow {
            if (carrierId.isBlank()) {
                emit(emptyList())
                return@flow
            }
            val bidsPath = "bids"
            // The flowOn(Dispatchers.Default) at the end moves this builder, the listener setup
            // and the snapshot mapping off the collector's dispatcher.
            emitAll(
                BidsMapFlow(
                    db.collection(bidsPath).whereEqualTo("posterUid", carrierId).snapshots()
                ).catch { err ->
                    // Report the first Firestore failure in the cause chain and fall back to an empty
                    // list; a plain cancellation is rethrown.
                    val firestoreError = generateSequence(err) { it.cause }.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
                    // A cancellation is rethrown only when no Firestore error sits in its cause
                    // chain.
                    if (firestoreError == null && err is CancellationException) throw err
                    (firestoreError ?: err as? Exception)?.handleFirestoreError(OperationType.LIST, bidsPath, carrierId)
                    emit(emptyList())
                }
            )
        }.flowOn(Dispatchers.Default)

    fun observeBidsByBidder(carrierId: String): Flow<List<LoadBid>> = flow {
        // Hands the collector and repository to ObserveBidsByBidderFlow. Because it sits in flow {
        // }, that work starts only on collection.
        ObserveBidsByBidderFlow(carrierId, this@LoadMarketRepository).invoke(this)
    }

    /**
     * The whereIn keeps bids with status PENDING, ACCEPTED, BOOKED or REJECTED; any other status
     * is left out.
     */
    fun observeAllMarketplaceBids(): Flow<List<LoadBid>> {
        val path = "bids"
        return MarketplaceBidsMappedFlow(db.collection(path)
            .whereIn("status", listOf("PENDING", "ACCEPTED", "BOOKED", "REJECTED"))
            .snapshots())
            .catch { e -> handleMarketplaceBidsError(e, path) }
    }

    suspend fun placeBid(
        carrierId: String,
        load: LoadListing,
        bidderName: String,
        bidderPhone: String,
        bidAmount: Long,
        bidderDlNumber: String = ""
    ): Result<Unit> {
        // The reference is created before the try so its id is available in the catch. Validation
        // errors are therefore reported as CREATE failures under bids/{id}, even though nothing
        // was written.
        val newBidRef = db.collection("bids").document()
        try {
            // Checks run in order: bidding on one's own load, then amount in 1..10,000,000, then
            // the phone. The first one that fails decides the message.
            if (load.posterUid == carrierId) {
                throw IllegalArgumentException("You cannot bid on your own load.")
            }
            if (bidAmount !in 1L..10_000_000L) {
                throw IllegalArgumentException("Enter a valid bid amount.")
            }
            val safeBidderName = bidderName.trim().ifBlank { "Carrier" }.take(100)
            val safeBidderPhone = SubscriptionManager.normalizePhone10Digits(bidderPhone)
            // The DL number is normalized, then capped at 25 characters. An empty result leaves
            // the bidderDlNumber field out.
            val safeDlNumber = SubscriptionManager.normalizeDlNumber(bidderDlNumber).take(25)
            if (!Regex("^[0-9]{10}$").matches(safeBidderPhone)) {
                throw IllegalArgumentException("Enter a valid 10-digit mobile number.")
            }
            // Example: loading "A" in "MH" to unloading "B" in "GJ" gives "A (MH) → B (GJ)". It is
            // stored capped at 200 characters, but the notification message uses the full text.
            val safeRouteSummary = "${load.loadingCity} (${load.loadingState}) → ${load.unloadingCity} (${load.unloadingState})"
            val safeVehicleSummary = "${load.feet} • ${load.vehicleType}".take(100)
            val bidPayload = mutableMapOf<String, Any>(
                "loadId" to load.id,
                "posterUid" to load.posterUid,
                "posterName" to load.posterName.ifBlank { "Carrier" },
                "bidderUid" to carrierId,
                "bidderName" to safeBidderName,
                "bidderPhone" to safeBidderPhone,
                "bidAmount" to bidAmount,
                "status" to "PENDING",
                "routeSummary" to safeRouteSummary.take(200),
                "vehicleSummary" to safeVehicleSummary,
                "createdAtMillis" to System.currentTimeMillis(),
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            if (safeDlNumber.isNotEmpty()) {
                bidPayload["bidderDlNumber"] = safeDlNumber
            }
            // The bid is written before the notice, and a failed notice neither removes the bid
            // nor fails placeBid.
            newBidRef.set(bidPayload).await()
            addNotification(
                targetUid = load.posterUid,
                senderUid = carrierId,
                type = "BID_RECEIVED",
                title = "New Bid Received",
                message = "$safeBidderName bid ₹$bidAmount for $safeRouteSummary",
                loadId = load.id
            )
            return Result.success(Unit)
        } catch (e: CancellationException) {
            // Let coroutine cancellation propagate
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, "bids/${newBidRef.id}", carrierId)
            return Result.failure(e)
        }
    }

    suspend fun acceptBid(
        carrierId: String,
        bid: LoadBid
    ): Result<Unit> {
        val path = "bids/${bid.id}"
        try {
            // Compares the bid's stored posterUid with the caller. Only the bid's status becomes
            // ACCEPTED, and the load and contact stay untouched until markBidBooked.
            if (bid.posterUid != carrierId) {
                throw IllegalArgumentException("Only the load poster can accept bids.")
            }
            db.collection("bids").document(bid.id)
                .update(
                    mapOf(
                        "status" to "ACCEPTED",
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                .await()
            addNotification(
                targetUid = bid.bidderUid,
                senderUid = carrierId,
                type = "BID_ACCEPTED",
                title = "Bid Accepted",
                message = "${bid.posterName} accepted your ₹${bid.bidAmount} bid (${bid.routeSummary})",
                loadId = bid.loadId
            )
            return Result.success(Unit)
        } catch (e: CancellationException) {
            // Let coroutine cancellation propagate
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path, carrierId)
            return Result.failure(e)
        }
    }

    suspend fun rejectBid(carrierId: String, bid: LoadBid): Result<Unit> {
        val path = "bids/${bid.id}"
        return try {
            // Has the same poster guard as acceptBid. Only the bid's status changes, and the
            // notice carries the bid's loadId.
            if (bid.posterUid != carrierId) {
                throw IllegalArgumentException("Only the load poster can reject bids.")
            }
            db.collection("bids").document(bid.id).update(
                mapOf(
                    "status" to "REJECTED",
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()

            // Create notification to bidder
            addNotification(
                bid.bidderUid,
                carrierId,
                "BID_REJECTED",
                "Bid Declined",
                "Your bid for ${bid.routeSummary} was declined.",
                bid.loadId
            )
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path, carrierId)
            Result.failure(e)
        }
    }

    suspend fun markBidBooked(
        carrierId: String,
        load: LoadListing,
        chosenBid: LoadBid,
        siblingBids: List<LoadBid>
    ): Result<Unit> {
        val path = "loads/${load.id}"
        return try {
            // Only the load poster or the bidder of the chosen bid may book
            val isPoster = load.posterUid == carrierId
            val isBidderTransporter = chosenBid.bidderUid == carrierId
            if (!isPoster && !isBidderTransporter) {
                throw IllegalArgumentException("Only the load poster or bid placer can mark this load booked.")
            }

            // The load, contact, chosen bid and sibling updates all go into one batch. The commit
            // applies all of them or none, so a missing contact or bid document fails the whole
            // booking.
            val batch = db.batch()
            
            // 1. Update load listing status
            val loadRef = db.collection("loads").document(load.id)
            batch.update(loadRef, mapOf(
                "status" to "BOOKED",
                "bookedBidderUid" to chosenBid.bidderUid,
                "bookedBidderName" to chosenBid.bidderName,
                "bookedAmount" to chosenBid.bidAmount,
                "updatedAt" to FieldValue.serverTimestamp()
            ))

            // 2. Record the booked bidder and deactivate the contact
            val contactRef = db.collection("load_contacts").document(load.id)
            batch.update(contactRef, mapOf(
                "bookedBidderUid" to chosenBid.bidderUid,
                "bookedBidderPhone" to chosenBid.bidderPhone,
                "activeContact" to false,
                "updatedAt" to FieldValue.serverTimestamp()
            ))

            // 3. Mark chosen bid booked
            val chosenBidRef = db.collection("bids").document(chosenBid.id)
            batch.update(chosenBidRef, mapOf(
                "status" to "BOOKED",
                "updatedAt" to FieldValue.serverTimestamp()
            ))

            // 4. Reject sibling bids for this load
            val siblingsToReject = siblingBids.filter { it.id != chosenBid.id && it.status != "REJECTED" }
            // Only bids the caller passed are touched. Example: chosen A, B PENDING and C REJECTED
            // means only B is rejected; bids missing from siblingBids keep their status.
            for (sib in siblingsToReject) {
                val sibRef = db.collection("bids").document(sib.id)
                batch.update(sibRef, mapOf(
                    "status" to "REJECTED",
                    "updatedAt" to FieldValue.serverTimestamp()
                ))
            }

            batch.commit().await()

            // Notify the other party of the booking
            val targetUid = if (carrierId == load.posterUid) chosenBid.bidderUid else load.posterUid
            // When the poster books, the chosen bidder is notified; when the bidder books, the
            // poster is notified.
            addNotification(
                targetUid,
                carrierId,
                "BID_BOOKED",
                "Vehicle Booked!",
                "Booked for ${chosenBid.routeSummary} at ₹${chosenBid.bidAmount}",
                load.id
            )

            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path, carrierId)
            Result.failure(e)
        }
    }

    suspend fun markLoadBookedDirectly(
        carrierId: String,
        load: LoadListing,
        relatedBids: List<LoadBid>
    ): Result<Unit> {
        val path = "loads/${load.id}"
        return try {
            // Only the poster may record an offline booking; no bid is involved and no
            // notification is sent.
            if (load.posterUid != carrierId) {
                throw IllegalArgumentException("Only the load poster can mark this load booked.")
            }

            val batch = db.batch()
            
            // 1. Update load listing status
            val loadRef = db.collection("loads").document(load.id)
            // bookedBidderUid is set to "", which makes cancelBooking skip its notice later.
            // bookedAmount takes the listed tripFare.
            batch.update(loadRef, mapOf(
                "status" to "BOOKED",
                "bookedBidderUid" to "",
                "bookedBidderName" to "Direct Offline Booking",
                "bookedAmount" to load.tripFare,
                "updatedAt" to FieldValue.serverTimestamp()
            ))

            // 2. Deactivate the contact
            val contactRef = db.collection("load_contacts").document(load.id)
            // Only the contact's activeContact flag changes here; its booked bidder fields are not
            // written.
            batch.update(contactRef, mapOf(
                "activeContact" to false,
                "updatedAt" to FieldValue.serverTimestamp()
            ))

            // 3. Reject all pending/accepted bids
            val openBids = relatedBids.filter { it.status == "PENDING" || it.status == "ACCEPTED" }
            // Only PENDING and ACCEPTED bids are rejected. A bid already BOOKED keeps that status,
            // and all updates commit together with the load change.
            for (b in openBids) {
                val r = db.collection("bids").document(b.id)
                batch.update(r, mapOf(
                    "status" to "REJECTED",
                    "updatedAt" to FieldValue.serverTimestamp()
                ))
            }

            batch.commit().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path, carrierId)
            Result.failure(e)
        }
    }

    /**
     * Undoes a booking in one batch. The load returns to ACTIVE with its booked fields cleared,
     * and the contact is reactivated with its booked bidder removed, so it leaves the bidder's
     * booked-contacts stream. BOOKED bids return to ACCEPTED, not PENDING, and rejected siblings
     * stay rejected.
     */
    suspend fun cancelBooking(carrierId: String, load: LoadListing, relatedBids: List<LoadBid>): Result<Unit> = try {
        if (load.posterUid != carrierId) throw IllegalArgumentException("Only the load poster can cancel booking.")
        // The previous bidder is read from the caller's copy of the load before the batch clears
        // the stored fields.
        val prevBookedId = load.bookedBidderUid
        val batch = db.batch()
        val loadRef = db.collection("loads").document(load.id)
        val contactRef = db.collection("load_contacts").document(load.id)
        batch.update(loadRef, mapOf(
            "status" to "ACTIVE",
            "bookedBidderUid" to "",
            "bookedBidderName" to "",
            "bookedAmount" to 0L,
            "updatedAt" to FieldValue.serverTimestamp()
        ))
        batch.update(contactRef, mapOf(
            "bookedBidderUid" to "",
            "bookedBidderPhone" to "",
            "activeContact" to true,
            "updatedAt" to FieldValue.serverTimestamp()
        ))
        // Booked bids go back to the accepted state
        relatedBids.filter { it.status == "BOOKED" }.forEach { bid ->
            batch.update(db.collection("bids").document(bid.id), mapOf(
                "status" to "ACCEPTED",
                "updatedAt" to FieldValue.serverTimestamp()
            ))
        }
        batch.commit().await()
        // A blank id, as left by markLoadBookedDirectly, means nobody to notify.
        if (prevBookedId.isNotBlank()) {
            addNotification(prevBookedId, carrierId, "BOOKING_CANCELLED", "Booking Cancelled", "${load.posterName} cancelled booking for ${load.loadingCity} → ${load.unloadingCity}", load.id)
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        handleFirestoreError(e, OperationType.UPDATE, "loads/${load.id}", carrierId)
        Result.failure(e)
    }

    /**
     * There is no ownership check here. Amounts are clamped, for example -500 becomes 0 and
     * 12,000,000 becomes 10,000,000. The vehicle number is trimmed, uppercased in the default
     * locale and capped at 30 characters. update fails if the load does not exist.
     */
    suspend fun updateTripTrackingOnLoad(carrierId: String, loadId: String, advanceAmount: Long, balanceAmount: Long, vehicleNumber: String): Result<Unit> = try {
        db.collection("loads").document(loadId).update(mapOf(
            "advanceAmount" to advanceAmount.coerceIn(0, 10_000_000),
            "balanceAmount" to balanceAmount.coerceIn(0, 10_000_000),
            "vehicleNumber" to vehicleNumber.trim().uppercase().take(30),
            "updatedAt" to FieldValue.serverTimestamp()
        )).await()
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        handleFirestoreError(e, OperationType.UPDATE, "loads/$loadId", carrierId)
        Result.failure(e)
    }

    /**
     * Same clamping and formatting as updateTripTrackingOnLoad, applied to a bid document; a
     * missing bid fails the update.
     */
    suspend fun updateTripTrackingOnBid(carrierId: String, bidId: String, advanceAmount: Long, balanceAmount: Long, vehicleNumber: String): Result<Unit> = try {
        db.collection("bids").document(bidId).update(mapOf(
            "advanceAmount" to advanceAmount.coerceIn(0, 10_000_000),
            "balanceAmount" to balanceAmount.coerceIn(0, 10_000_000),
            "vehicleNumber" to vehicleNumber.trim().uppercase().take(30),
            "updatedAt" to FieldValue.serverTimestamp()
        )).await()
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        handleFirestoreError(e, OperationType.UPDATE, "bids/$bidId", carrierId)
        Result.failure(e)
    }

    /** Emits the IDs of shared loads that already have a booking. */
    fun observeBookedSharedLoadIds(): Flow<Set<String>> {
        val path = "shared_load_bookings"
        // The inequality filter keeps only documents with bookedAtMillis above 0; documents
        // without that field are excluded by Firestore's inequality queries.
        return SharedLoadIdsMapFlow(db.collection(path)
            .whereGreaterThan("bookedAtMillis", 0L)
            .snapshots())
            .catch { e ->
                handleBookedSharedLoadIdsError(e, path)
            }
    }

    suspend fun markSharedLoadBooked(carrierId: String, rawSharedLoadId: String): Result<Unit> {
        // The raw id is sanitized before use. A blank result fails at once, without a Firestore
        // call or handleFirestoreError.
        val cleanDocId = SharedTransportRepository.sanitizeBookingDocId(rawSharedLoadId)
        if (cleanDocId.isBlank()) return Result.failure(IllegalArgumentException("Missing shared load ID"))
        val path = "shared_load_bookings/$cleanDocId"
        return try {
            val bookingRef = db.collection("shared_load_bookings").document(cleanDocId)
            val snap = bookingRef.get().await()
            val nowMs = System.currentTimeMillis()
            // A later booking overwrites bookedByUid and bookedAtMillis, so the last caller wins,
            // while loadId and createdAt keep their first values.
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
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path, carrierId)
            Result.failure(e)
        }
    }
}
