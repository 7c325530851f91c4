package com.example.data

/**
 * A suggested place with its address and optional coordinates.
 */
data class PlaceSuggestion(
    val placeName: String,
    val placeAddress: String,
    val city: String,
    val district: String,
    val stateCode: String,
    val lat: Double?,
    val lng: Double?,
    val eLoc: String = ""
) {
    val hasCoordinates: Boolean get() = lat != null && lng != null
}
