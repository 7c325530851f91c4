/*
 * Holds one user's Firestore profile: contact details, trial and subscription times in
 * milliseconds, granted days, access block and last payment.
 */
package com.example.data

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults on every field let Firestore build it without arguments; unknown stored fields are
 * ignored, and null timestamps take server time on write.
 */
@IgnoreExtraProperties
data class UserProfile(
    @DocumentId
    val id: String = "",
    val uid: String = "",
    val email: String = "",
    val displayName: String = "",
    val ownerName: String = "",
    val phone: String = "",
    val dlNumber: String = "",
    val dateOfBirth: String = "",
    val profileSaved: Boolean = false,
    val trialStartMillis: Long = 0L,
    val subscriptionExpiryMillis: Long = 0L,
    val grantedDays: Int = 0,
    val accessBlocked: Boolean = false,
    val lastPaymentId: String = "",
    @ServerTimestamp
    val createdAt: com.google.firebase.Timestamp? = null,
    @ServerTimestamp
    val updatedAt: com.google.firebase.Timestamp? = null
)
