/*
 * Bundles a set of user-facing labels into one immutable value, grouped by screen: tabs, load
 * search, the user's own loads, posting a load, load data, dashboard, profile, notifications and
 * shared actions.
 */
package com.example.data

/**
 * All fields are read-only and have no defaults, so each instance must supply every string. As a
 * data class it gains equals, hashCode and copy, so a new label set can be made from another by
 * replacing only some fields.
 */
data class AppStrings(
    // Tabs
    val appTitle: String,
    val findLoads: String,
    val myLoads: String,
    val postLoad: String,
    val loadData: String,
    val profile: String,

    // Find Loads
    val searchCityDistrictState: String,
    val selectFeet: String,
    val states: String,
    val cities: String,
    val all: String,
    val availableLoads: String,
    val clear: String,
    val noLiveLoads: String,
    val bookLoad: String,
    val call: String,
    val weightTons: String,
    val materialType: String,

    // My Loads
    val myLoadsTitle: String,
    val myPostsTab: String,
    val myBidsTab: String,
    val bookedTripsTab: String,

    // Post Load
    val postLoadTitle: String,
    val publishLoadMarket: String,
    val useGps: String,
    val loadingPoint: String,
    val unloadingPoint: String,
    val detectingLocation: String,
    val useGpsButton: String,

    // Load Data
    val loadDataTitle: String,
    val totalLoadsDescription: String,

    // Dashboard
    val dashboardTitle: String,
    val dashboardDescription: String,

    // Profile
    val profileSettings: String,
    val profileVerifiedLocked: String,
    val saveProfile: String,

    // Notifications
    val notifications: String,
    val noNotificationsYet: String,
    val markAllRead: String,

    // Common actions
    val close: String,
    val apply: String,
    val clearAll: String
)
