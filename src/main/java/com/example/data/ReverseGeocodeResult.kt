/*
 * Plain value holder for one reverse-geocoded location.
 */
package com.example.data

data class ReverseGeocodeResult(
    val city: String,
    val district: String,
    val stateCode: String,
    val lat: Double,
    val lng: Double
)
