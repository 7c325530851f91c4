/*
 * Checks SubscriptionManager.evaluate, which folds a profile, an email, a pass request, a manual
 * pass and a local trial start into one SubscriptionState at a given time. Each case is timed
 * against PASS_MANDATORY_FROM_MILLIS: one day after it by default, or thirty days before it for
 * the trial cases. Admins are unlimited, a blocked flag beats an active pass, any one active pass
 * source opens access, and a seven-day trial counts only before the mandatory date.
 */
package com.example.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SubscriptionManagerTest {
    private val day = SubscriptionManager.ONE_DAY_MILLIS
    private val mandatory = SubscriptionManager.PASS_MANDATORY_FROM_MILLIS
    private val beforeMandatory = mandatory - 30 * day
    private val afterMandatory = mandatory + day

    /**
     * Fills every input with a default so each test sets only the one it is about; the third
     * argument is always null here.
     */
    private fun evaluate(
        profile: UserProfile? = UserProfile(id = "u1"),
        email: String? = null,
        request: PassRequest? = null,
        manual: LoadPass? = null,
        fallbackTrial: Long = 0L,
        now: Long = afterMandatory
    ) = SubscriptionManager.evaluate(profile, email, null, request, manual, fallbackTrial, now)

    @Test
    fun adminsByPhoneOrEmailAreUnlimited() {
        // A phone with spaces and a country prefix, and an email with padding and capitals, must
        // still match as admin, so both are normalized before comparing.
        val byPhone = evaluate(UserProfile(phone = "+91 55501 00001"))
        val byEmail = evaluate(email = " Admin@Mail.Example ")
        val byProfileEmail = evaluate(UserProfile(email = "admin@mail.example"))
        for (state in listOf(byPhone, byEmail, byProfileEmail)) {
            assertEquals(SubscriptionMode.ADMIN_UNLIMITED, state.mode)
            assertTrue(state.isAdminUnlimited)
            assertFalse(state.isAccessBlocked)
        }
    }

    @Test
    fun blockedUserIsBlockedEvenWithAPass() {
        val state = evaluate(UserProfile(accessBlocked = true, subscriptionExpiryMillis = afterMandatory + day))
        assertEquals(SubscriptionMode.ACCESS_BLOCKED, state.mode)
        assertTrue(state.isAccessBlocked)
    }

    @Test
    fun anActivePassFromEachSourceOpensAccess() {
        val expiry = afterMandatory + 10 * day
        val fromRequest = evaluate(request = PassRequest(status = "ACTIVE", expiresAtMillis = expiry, passName = "Gold"))
        val fromManual = evaluate(manual = LoadPass(active = true, expiresAtMillis = expiry))
        val fromProfile = evaluate(UserProfile(subscriptionExpiryMillis = expiry))
        for (state in listOf(fromRequest, fromManual, fromProfile)) {
            assertEquals(SubscriptionMode.ACTIVE_PASS, state.mode)
            assertFalse(state.isAccessBlocked)
            // Remaining time is expiry minus now: (afterMandatory + 10 days) − afterMandatory = 10
            // days.
            assertEquals(10 * day, state.remainingMillis)
            assertEquals(expiry, state.expiryMillis)
        }
        assertEquals("Gold", fromRequest.activePassName)
        // A pending request or an inactive manual pass gives nothing.
        assertEquals(SubscriptionMode.TRIAL_EXPIRED, evaluate(request = PassRequest(status = "PENDING", expiresAtMillis = expiry)).mode)
        assertEquals(SubscriptionMode.TRIAL_EXPIRED, evaluate(manual = LoadPass(active = false, expiresAtMillis = expiry)).mode)
    }

    @Test
    fun trialRunsSevenDaysOnlyBeforeThePassBecameMandatory() {
        // The trial started 2 days before now, so 7 − 2 = 5 days remain.
        val trial = evaluate(UserProfile(trialStartMillis = beforeMandatory - 2 * day), now = beforeMandatory)
        assertEquals(SubscriptionMode.TRIAL_ACTIVE, trial.mode)
        assertFalse(trial.isAccessBlocked)
        assertEquals(5 * day, trial.remainingMillis)

        // With the default profile, the fallback start one day back leaves 7 − 1 = 6 days.
        val localAnchor = evaluate(fallbackTrial = beforeMandatory - day, now = beforeMandatory)
        assertEquals(6 * day, localAnchor.remainingMillis)

        // Eight days exceeds the seven-day trial, so access is blocked.
        val over = evaluate(UserProfile(trialStartMillis = beforeMandatory - 8 * day), now = beforeMandatory)
        assertEquals(SubscriptionMode.TRIAL_EXPIRED, over.mode)
        assertTrue(over.isAccessBlocked)

        // A trial that starts after the mandatory date gives no trial time at all.
        val fresh = evaluate(UserProfile(trialStartMillis = afterMandatory), now = afterMandatory)
        assertEquals(SubscriptionMode.TRIAL_EXPIRED, fresh.mode)
        assertTrue(fresh.isAccessBlocked)
        assertTrue(fresh.isMandatoryPassDateActive)
    }
}
