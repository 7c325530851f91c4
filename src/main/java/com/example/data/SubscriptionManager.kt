/*
 * Decides a user's access level and supplies the helpers that feed that decision. evaluate merges
 * the profile, an ACTIVE pass request, an active manual pass and a fallback trial start into one
 * SubscriptionState, giving priority to admin, then blocked, then paid pass, then trial. The
 * fallback trial start comes from getOrCreateLocalTrialStart or syncLocalTrialStart, which share
 * one per-uid SharedPreferences entry, so syncing the remote value before evaluating keeps them
 * consistent. Phone, email and licence normalizers make comparisons independent of formatting, and
 * formatReverseTimer renders the remainingMillis that evaluate returns.
 */
package com.example.data

import android.content.Context
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

object SubscriptionManager {
    const val PASS_NAME = "Load Market Pass"
    const val ADMIN_ENTITY_NAME = "Sample Cargo Lines"
    const val VIP_PASSCODE = "VIP_PASSCODE_PLACEHOLDER"
    const val SEVEN_DAYS_MILLIS = 7 * 24 * 60 * 60 * 1000L
    const val ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L
    /**
     * The Int product 30*24*60*60 is 2,592,000 and fits, and the 1000L switches the multiplication
     * to Long, so the 2,592,000,000 ms result does not overflow Int.
     */
    const val THIRTY_DAYS_MILLIS = 30 * 24 * 60 * 60 * 1000L
    val PASS_DURATION_OPTIONS = listOf(30, 60, 90)
    /**
     * Instant after which trials stop counting: midnight of a fixed calendar day in India Standard
     * Time, with milliseconds cleared so the value is exact; evaluate compares nowMillis against
     * it.
     */
    val PASS_MANDATORY_FROM_MILLIS: Long = GregorianCalendar(TimeZone.getTimeZone("Asia/Kolkata")).apply {
        set(2026, Calendar.DECEMBER, 10, 0, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    // Hosted Razorpay payment link.
    const val RAZORPAY_PAYMENT_URL =
        "https://pages.razorpay.com/pl_PLACEHOLDER/view"

    /**
     * Compared after normalizePhone10Digits, so entries must be bare 10-digit strings.
     */
    val ADMIN_PHONES = setOf(
        "5550100001",
        "5550100002",
        "5550100003",
        "5550100004",
        "5550100005"
    )
    /**
     * Compared after trimming and lowercasing, so entries must be stored in lower case.
     */
    val ADMIN_EMAILS = setOf(
        "admin@mail.example"
    )

    private const val PREFS_NAME = "load_market_trial_prefs"
    /**
     * Suffixed with the uid so each account signed in on the device keeps its own trial anchor.
     */
    private const val KEY_TRIAL_PREFIX = "trial_start_"

    /** Device-local trial anchor used when the profile has no trialStartMillis yet. */
    fun getOrCreateLocalTrialStart(context: Context, uid: String): Long {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = KEY_TRIAL_PREFIX + uid
        val existing = prefs.getLong(key, 0L)
        // Zero is the missing-key default, so a stored value of zero or below counts as absent and
        // is replaced with the current time.
        if (existing > 0L) return existing
        val now = System.currentTimeMillis()
        // apply writes asynchronously, and the returned now is used without waiting for the disk
        // write.
        prefs.edit().putLong(key, now).apply()
        return now
    }

    fun syncLocalTrialStart(context: Context, uid: String, remoteTrialStart: Long): Long {
        // A remote value of zero or below keeps the local anchor; otherwise the remote value
        // overwrites it, so the server wins when both exist.
        if (remoteTrialStart <= 0L) return getOrCreateLocalTrialStart(context, uid)
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putLong(KEY_TRIAL_PREFIX + uid, remoteTrialStart).apply()
        return remoteTrialStart
    }

    fun normalizePhone10Digits(raw: String): String {
        // Keeps the last ten digits, so "+44 12-3456-7890" becomes "1234567890"; inputs with fewer
        // digits come back shorter.
        return raw.filter { it.isDigit() }.takeLast(10)
    }

    fun isAdminPhone(phone: String?): Boolean {
        val normalized = normalizePhone10Digits(phone.orEmpty())
        // The length check rejects short inputs, including a null phone, which normalizes to an
        // empty string.
        return normalized.length == 10 && normalized in ADMIN_PHONES
    }

    fun isAdminEntityName(vararg names: String?): Boolean {
        // True if any argument matches; null entries become empty strings and never match.
        return names.any { raw ->
            val normalized = raw?.trim().orEmpty()
            // Either an exact case-insensitive match with the constant or any name containing the
            // lowercase fragment below counts.
            normalized.equals(ADMIN_ENTITY_NAME, ignoreCase = true) ||
                normalized.lowercase(Locale.US).contains("sample cargo")
        }
    }

    fun isAdminEmail(email: String?): Boolean {
        val normalized = email?.trim()?.lowercase(Locale.US).orEmpty()
        return normalized.isNotEmpty() && normalized in ADMIN_EMAILS
    }

    fun normalizeDlNumber(raw: String): String {
        // Drops spaces, hyphens and other punctuation and upper-cases the rest, so "ab-12 3456cd"
        // becomes "AB123456CD".
        return raw.filter { it.isLetterOrDigit() }.uppercase(Locale.US)
    }

    fun isValidDlNumber(raw: String): Boolean {
        val normalized = normalizeDlNumber(raw)
        // After normalization, "AB123456CD" passes with length 10, while "12345678" fails for lack
        // of a letter.
        return normalized.length in 8..25 && normalized.any { it.isLetter() } && normalized.any { it.isDigit() }
    }

    fun verifyVipPasscode(input: String): Boolean {
        // Only surrounding whitespace is ignored; the comparison is case-sensitive.
        return input.trim() == VIP_PASSCODE
    }

    fun evaluate(
        userProfile: UserProfile?,
        userEmail: String?,
        userDisplayName: String?,
        myPassRequest: PassRequest?,
        manualPhonePass: LoadPass?,
        fallbackTrialStartMillis: Long,
        nowMillis: Long
    ): SubscriptionState {
        // The sign-in email takes precedence, and the profile email is used only when userEmail is
        // null, not when it is blank.
        val isAdmin = isAdminPhone(userProfile?.phone) ||
            isAdminEmail(userEmail ?: userProfile?.email)

        val requestExpiry = if (myPassRequest?.status == "ACTIVE") myPassRequest.expiresAtMillis else 0L
        val manualExpiry = if (manualPhonePass?.active == true) manualPhonePass.expiresAtMillis else 0L
        val subscriptionExpiry = userProfile?.subscriptionExpiryMillis ?: 0L

        // Inactive sources contribute 0, so request 0, manual 5,000 and profile 9,000 give 9,000;
        // a pass counts as active only if that maximum is after nowMillis.
        val activePassExpiry = maxOf(requestExpiry, manualExpiry, subscriptionExpiry)
        val hasActiveSubscription = activePassExpiry > nowMillis
        val isBlocked = userProfile?.accessBlocked == true
        // Once this instant passes, trials are off regardless of their anchor, leaving only admin,
        // blocked, active pass or expired.
        val passPurchaseMandatory = nowMillis >= PASS_MANDATORY_FROM_MILLIS

        // Profile trial start wins, then the caller's fallback; with neither, the trial starts now
        // and a full seven days remain.
        val trialAnchorMillis = when {
            (userProfile?.trialStartMillis ?: 0L) > 0L -> userProfile?.trialStartMillis ?: 0L
            fallbackTrialStartMillis > 0L -> fallbackTrialStartMillis
            else -> nowMillis
        }
        val trialEndMillis = trialAnchorMillis + SEVEN_DAYS_MILLIS
        val isTrialActive = !passPurchaseMandatory && trialEndMillis > nowMillis

        // Branch order sets priority: admin overrides a block, a block overrides a valid pass, and
        // a pass overrides the trial.
        return when {
            // Remaining and expiry are Long.MAX_VALUE, so admin access never runs out.
            isAdmin -> SubscriptionState(
                mode = SubscriptionMode.ADMIN_UNLIMITED,
                isAdminUnlimited = isAdmin,
                hasActivePass = hasActiveSubscription,
                isTrialActive = isTrialActive,
                isAccessBlocked = false,
                isMandatoryPassDateActive = passPurchaseMandatory,
                remainingMillis = Long.MAX_VALUE,
                expiryMillis = Long.MAX_VALUE,
                activePassName = "Unlimited Admin Access"
            )
            isBlocked -> SubscriptionState(
                mode = SubscriptionMode.ACCESS_BLOCKED,
                isAdminUnlimited = isAdmin,
                hasActivePass = hasActiveSubscription,
                isTrialActive = isTrialActive,
                isAccessBlocked = true,
                isMandatoryPassDateActive = passPurchaseMandatory,
                remainingMillis = 0L,
                expiryMillis = 0L,
                activePassName = PASS_NAME
            )
            // The name comes from the request when it has one, otherwise from the manual pass,
            // with blank names replaced by PASS_NAME.
            hasActiveSubscription -> SubscriptionState(
                mode = SubscriptionMode.ACTIVE_PASS,
                isAdminUnlimited = isAdmin,
                hasActivePass = hasActiveSubscription,
                isTrialActive = isTrialActive,
                isAccessBlocked = false,
                isMandatoryPassDateActive = passPurchaseMandatory,
                remainingMillis = (activePassExpiry - nowMillis).coerceAtLeast(0L),
                expiryMillis = activePassExpiry,
                activePassName = myPassRequest?.passName?.ifBlank { PASS_NAME }
                    ?: manualPhonePass?.passName?.ifBlank { PASS_NAME }
                    ?: PASS_NAME
            )
            // Counts down to the anchor plus seven days.
            isTrialActive -> SubscriptionState(
                mode = SubscriptionMode.TRIAL_ACTIVE,
                isAdminUnlimited = isAdmin,
                hasActivePass = hasActiveSubscription,
                isTrialActive = isTrialActive,
                isAccessBlocked = false,
                isMandatoryPassDateActive = passPurchaseMandatory,
                remainingMillis = (trialEndMillis - nowMillis).coerceAtLeast(0L),
                expiryMillis = trialEndMillis,
                activePassName = "7-Day Free Trial"
            )
            else -> SubscriptionState(
                mode = SubscriptionMode.TRIAL_EXPIRED,
                isAdminUnlimited = isAdmin,
                hasActivePass = hasActiveSubscription,
                isTrialActive = isTrialActive,
                isAccessBlocked = true,
                isMandatoryPassDateActive = passPurchaseMandatory,
                remainingMillis = 0L,
                expiryMillis = trialEndMillis,
                activePassName = PASS_NAME
            )
        }
    }

    fun formatReverseTimer(remainingMillis: Long): String {
        // The sub-second remainder is truncated and negatives clamp to zero; 90,061,000 ms is
        // 90,061 s, that is 1 day, 1 hour, 1 minute and 1 second, shown as "1d 01:01:01".
        val totalSeconds = (remainingMillis / 1000L).coerceAtLeast(0L)
        val days = totalSeconds / 86_400L
        val hours = (totalSeconds % 86_400L) / 3_600L
        val minutes = (totalSeconds % 3_600L) / 60L
        val seconds = totalSeconds % 60L
        // The day prefix appears only when a full day remains, so without it hours never exceed
        // 23.
        return if (days > 0L) {
            String.format(Locale.US, "%dd %02d:%02d:%02d", days, hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
        }
    }
}
