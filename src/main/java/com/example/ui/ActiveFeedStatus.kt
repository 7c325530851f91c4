/*
 * Builds an active feed status; its flag is true only for a non-blank uid.
 */
package com.example.ui

import com.example.data.LoadListing

internal fun activeFeedStatus(filtered: List<LoadListing>, uid: String?): SharedFeedStatus =
    SharedFeedStatus.Active(
        filtered,
        !uid.isNullOrBlank()
    )
