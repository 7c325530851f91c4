/*
 * Drops any listing booked under its raw document id or under that id's sanitized booking form.
 */
package com.example.ui

import com.example.data.LoadListing
import com.example.data.SharedTransportRepository

/** Shared feed listings with bookings removed. */
internal fun unbookedListings(
    listings: List<LoadListing>,
    bookedIds: Set<String>
): List<LoadListing> = listings.filter { listing ->
    val docId = SharedTransportRepository.rawDocId(listing.id)
    val firestoreId = SharedTransportRepository.sanitizeBookingDocId(docId)
    // An empty bookedIds keeps every listing.
    docId !in bookedIds && firestoreId !in bookedIds
}
