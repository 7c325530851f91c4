package com.example.data

/**
 * Prices are Long and shares are Int percents; only bidVsFareDeltaPercent is nullable, so it alone
 * may be absent.
 */
data class DashboardMetrics(
    val totalLoadsCount: Int,
    val totalActiveLoads: Int,
    val bookedLoadsCount: Int,
    val closedOrExpiredCount: Int,
    val activeSharePercent: Int,
    val bookingConversionPercent: Int,
    val activeOriginCitiesCount: Int,
    val activeStatesCount: Int,
    val totalBidsCount: Int,
    val averageBiddingPrice: Long,
    val minBidPrice: Long,
    val maxBidPrice: Long,
    val pendingBidsCount: Int,
    val acceptedOrBookedBidsCount: Int,
    val averageAcceptedBidPrice: Long,
    val averagePostedFare: Long,
    val bidVsFareDeltaPercent: Int?,
    val topCorridors: List<FreightCorridorMetric>,
    val vehicleMix: List<VehicleMixMetric>,
    val topTruckFeet: List<Pair<String, Int>>
)
