/*
 * Feed states for the UI: loading, an error carrying a message, or active with its loads and a
 * Google connection flag.
 */
package com.example.ui

import com.example.data.LoadListing

sealed interface SharedFeedStatus {
    data object Loading : SharedFeedStatus
    data class Error(val message: String) : SharedFeedStatus
    data class Active(
        val loads: List<LoadListing>,
        val isGoogleConnected: Boolean
    ) : SharedFeedStatus
}
