package com.example.data

/**
 * Pre-computed freight-volume metrics for a lane.
 */
data class FreightCorridorMetric(
    val fromCity: String,
    val fromState: String,
    val toCity: String,
    val toState: String,
    val totalLoads: Int,
    val activeLoads: Int,
    val bookedLoads: Int,
    val avgKm: Int,
    val avgPostedFare: Long,
    val avgBidPrice: Long,
    val bidCount: Int,
    val volumeFraction: Float
)
