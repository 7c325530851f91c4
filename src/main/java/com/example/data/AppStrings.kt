package com.example.data

/**
 * Holds the display text for each screen, grouped as in the comments below. Every field is a
 * non-null String with no default, so each instance must supply all of them. copy() can derive a
 * variant that overrides only a few.
 */
data class AppStrings(
    // Tabs
    val appTitle: String,
    val tabFindLoads: String,
    val tabMyLoads: String,
    val tabPostLoad: String,
    val tabLoadData: String,
    val tabProfile: String,

    // Find Loads
    val searchHint: String,
    val selectFeet: String,
    val states: String,
    val cities: String,
    val all: String,
    val availableLoads: String,
    val clear: String,
    val noLiveLoadsFound: String,
    val bookLoadBid: String,
    val call: String,
    val weightTonsLabel: String,
    val materialTypeLabel: String,

    // My Loads
    val myLoadsTitle: String,
    val myPostsTab: String,
    val myBidsTab: String,
    val bookedTripsTab: String,

    // Post Load
    val postLoadTitle: String,
    val publishLoadToMarket: String,
    val useGps: String,

    // Load Data
    val loadDataTitle: String,
    val loadDataSubtitle: String,

    // Dashboard
    val dashboardTitle: String,
    val dashboardSubtitle: String,

    // Profile
    val profileTitle: String,
    val profileVerifiedLocked: String,
    val saveProfile: String,

    // Notifications
    val notificationsTitle: String,
    val noNotifications: String,
    val markAllRead: String,

    // Common actions
    val close: String,
    val apply: String,
    val clearAll: String
)
