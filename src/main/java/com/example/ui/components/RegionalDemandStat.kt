package com.example.ui.components

/**
 * Holds one region's demand figures: load and container counts, average fare, top city and state
 * code, and a heat intensity.
 */
data class RegionalDemandStat(
    val region: IndiaFreightRegion,
    val totalLoads: Int,
    val liveLoads: Int,
    val bookedLoads: Int,
    val openCount: Int,
    val containerCount: Int,
    val acContainerCount: Int,
    val avgFare: Long,
    val topCity: String,
    val topStateCode: String,
    val heatIntensity: Float,
)
