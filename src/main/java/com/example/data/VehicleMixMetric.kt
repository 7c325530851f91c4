/*
 * Summarizes loads per body type: counts, average posted fare, share percent.
 */
package com.example.data

data class VehicleMixMetric(
    val bodyType: String,
    val totalLoads: Int,
    val activeLoads: Int,
    val avgPostedFare: Long,
    val sharePercent: Int
)
