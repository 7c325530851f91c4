/*
 * Access levels that SubscriptionManager.evaluate can assign to a user.
 */
package com.example.data

enum class SubscriptionMode {
    ADMIN_UNLIMITED,
    ACTIVE_PASS,
    TRIAL_ACTIVE,
    TRIAL_EXPIRED,
    ACCESS_BLOCKED
}
