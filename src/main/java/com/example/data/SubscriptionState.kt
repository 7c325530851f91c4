package com.example.data

// ==========================================
// Subscription & Admin Free Data
// ==========================================
data class SubscriptionState(
    val mode: SubscriptionMode,
    val isAdminUnlimited: Boolean,
    val hasActivePass: Boolean,
    val isTrialActive: Boolean,
    val isAccessBlocked: Boolean,
    val isMandatoryPassDateActive: Boolean,
    val remainingMillis: Long,
    val expiryMillis: Long,
    val activePassName: String
)
