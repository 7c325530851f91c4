package com.example.ui

import com.example.data.LoadContact

/**
 * Merges contact maps; later maps override the same key.
 */
internal fun mergeLoadContacts(
    active: Map<String, LoadContact>,
    poster: Map<String, LoadContact>,
    bidder: Map<String, LoadContact>
): Map<String, LoadContact> = active + poster + bidder
