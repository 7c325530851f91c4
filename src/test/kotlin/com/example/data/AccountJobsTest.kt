/*
 * Exercises the account side of LoadMarketRepository: profiles, pass requests and grants,
 * blocking, phone load passes, notifications and shared bookings. The helpers follow the order the
 * repository needs: a profile is saved and locked first, a pass request needs that saved profile,
 * and approval or rejection acts on the stored request. Reads take the first emission of the
 * observe flows, so each assertion checks one snapshot of what the last write left.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Profile, passes, VIP actions, notifications and shared bookings on the in-memory Firestore. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * JUnit makes a new instance per test, so each test gets a repository on its own random
     * database id.
     */
    private val repo = LoadMarketRepository(FirebaseFirestore.getInstance(UUID.randomUUID().toString()))
    private val day = 86_400_000L

    private suspend fun savedUser(uid: String = "u1"): UserProfile {
        // Name and phone are given with spaces and a country prefix; the checks expect them
        // trimmed and reduced to the ten digits.
        repo.saveAndLockProfile(uid, " Ravi Kumar ", "+91 90000 00001", "r@x.in", 1_000L).getOrThrow()
        return repo.observeUserProfile(uid).first()!!
    }

    private suspend fun requested(): PassRequest {
        repo.requestOneMonthPass("u1", savedUser(), "").getOrThrow()
        return repo.observeMyPassRequest("u1").first()!!
    }

    /**
     * single holds because each test stores only u1.
     */
    private suspend fun user() = repo.observeAllUsers().first().single()
    /**
     * Phone passes are keyed by the normalised ten-digit number saved for u1.
     */
    private suspend fun pass() = repo.observeLoadPassForPhone("9000000001").first()
    private suspend fun noteTypes() = repo.observeNotifications("u1").first().map { it.type }

    @Test
    fun saveAndLockProfileOnce() = runTest {
        // An empty uid reads as no profile rather than as a failure.
        assertNull(repo.observeUserProfile("").first())
        val profile = savedUser()
        assertEquals(listOf("u1", "Ravi Kumar", "9000000001", "r@x.in"), listOf(profile.id, profile.ownerName, profile.phone, profile.email))
        assertTrue(profile.profileSaved)
        assertEquals(1_000L, profile.trialStartMillis)
        // A second save on a locked profile fails and keeps the first phone.
        assertTrue(repo.saveAndLockProfile("u1", "Other Name", "9000000002", "", 5L).isFailure)
        assertEquals("9000000001", repo.observeUserProfile("u1").first()!!.phone)
    }

    @Test
    fun requestOneMonthPassNeedsSavedProfile() = runTest {
        // A profile not marked saved is refused.
        assertTrue(repo.requestOneMonthPass("u1", UserProfile(uid = "u1", phone = "9000000001"), "").isFailure)
        assertNull(repo.observeMyPassRequest("").first())
        val request = requested()
        assertEquals(listOf("u1", "PENDING", "Ravi Kumar", "r@x.in"), listOf(request.uid, request.status, request.ownerName, request.email))
        assertEquals(listOf(request), repo.observeAllPassRequests().first())
    }

    @Test
    fun approvePassRequestActivatesUserAndPhonePass() = runTest {
        val before = System.currentTimeMillis()
        repo.approvePassRequest("vip", requested(), 30).getOrThrow()
        val request = repo.observeMyPassRequest("u1").first()!!
        assertEquals("ACTIVE" to 30, request.status to request.grantedDays)
        assertEquals(request.expiresAtMillis, user().subscriptionExpiryMillis)
        // Expiry is now plus 30 days, so it cannot be earlier than before plus 30 days.
        assertTrue(request.expiresAtMillis >= before + 30 * day)
        // Approval writes the same expiry to the request, the user and the phone pass.
        assertEquals(true to request.expiresAtMillis, pass()!!.let { it.active to it.expiresAtMillis })
        assertTrue("PASS_APPROVED" in noteTypes())
        // A second approval of the same request fails.
        assertTrue(repo.approvePassRequest("vip", request, 0).isFailure)
    }

    @Test
    fun rejectPassRequest() = runTest {
        // Rejecting a request that was never made fails.
        assertTrue(repo.rejectPassRequest("vip", PassRequest(uid = "nobody")).isFailure)
        repo.rejectPassRequest("vip", requested()).getOrThrow()
        assertEquals("REJECTED", repo.observeMyPassRequest("u1").first()!!.status)
        assertTrue("PASS_REJECTED" in noteTypes())
    }

    @Test
    fun grantUserPass() = runTest {
        savedUser()
        repo.grantUserPass("vip", user(), 10).getOrThrow()
        val granted = user()
        // A VIP grant records the days and a payment id built from them.
        assertEquals(10 to "VIP_10D", granted.grantedDays to granted.lastPaymentId)
        assertEquals(granted.subscriptionExpiryMillis, pass()!!.expiresAtMillis)
        // Compared against nine days, not ten, so that time passing during the test cannot break
        // the check.
        assertTrue(granted.subscriptionExpiryMillis > System.currentTimeMillis() + 9 * day)
    }

    @Test
    fun removeUserPassAndBlockThenUnblock() = runTest {
        repo.approvePassRequest("vip", requested(), 30).getOrThrow()
        repo.removeUserPassAndUpdateBlock("vip", user(), blockAccess = true).getOrThrow()
        val blocked = user()
        // Blocking zeroes the expiry, records the reason in lastPaymentId, rejects the request and
        // turns off the phone pass.
        assertEquals(Triple(true, 0L, "BLOCKED_BY_VIP"), Triple(blocked.accessBlocked, blocked.subscriptionExpiryMillis, blocked.lastPaymentId))
        assertEquals("REJECTED", repo.observeMyPassRequest("u1").first()!!.status)
        assertFalse(pass()!!.active)
        repo.unblockUserAccess("vip", blocked).getOrThrow()
        assertEquals(false to "UNBLOCKED_BY_VIP", user().let { it.accessBlocked to it.lastPaymentId })
    }

    @Test
    fun grantAndRevokeManualLoadPass() = runTest {
        assertNull(pass())
        // The prefixed, dashed number is normalised to ten digits, which becomes the pass id.
        repo.grantManualLoadPass("vip", "+91-9000000001", 3).getOrThrow()
        val granted = pass()!!
        assertEquals(Triple("9000000001", true, 3), Triple(granted.id, granted.active, granted.grantedDays))
        assertEquals(listOf(granted), repo.observeAllLoadPasses().first())
        repo.revokeManualLoadPass("vip", "9000000001").getOrThrow()
        // Revoking keeps the pass but makes it inactive with zero expiry.
        assertEquals(false to 0L, pass()!!.let { it.active to it.expiresAtMillis })
        // A five-digit number is refused.
        assertTrue(repo.grantManualLoadPass("vip", "12345", 3).isFailure)
    }

    @Test
    fun markNotificationsRead() = runTest {
        repeat(3) { repo.addNotification("u1", "sys", "MATCHING_LOAD", "Load $it", "msg").getOrThrow() }
        val ids = repo.observeNotifications("u1").first().map { it.id }
        repo.markNotificationRead("u1", ids[0]).getOrThrow()
        assertEquals(1, repo.observeNotifications("u1").first().count { it.read })
        // An unknown notification id fails.
        assertTrue(repo.markNotificationRead("u1", "missing").isFailure)
        repo.markAllNotificationsRead("u1", ids.drop(1)).getOrThrow()
        assertTrue(repo.observeNotifications("u1").first().all { it.read })
    }

    @Test
    fun markSharedLoadBookedIsObserved() = runTest {
        assertEquals(emptySet<String>(), repo.observeBookedSharedLoadIds().first())
        repo.markSharedLoadBooked("u1", "L42").getOrThrow()
        repo.markSharedLoadBooked("u2", "L42").getOrThrow()
        // Two users booking the same load leave a single id, the one sanitizeBookingDocId derives
        // from the load id.
        assertEquals(setOf(SharedTransportRepository.sanitizeBookingDocId("L42")), repo.observeBookedSharedLoadIds().first())
    }
}
