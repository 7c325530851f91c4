/*
 * Computes a dashboard summary from load listings and bids. Loads are filtered by a time window
 * and by state, and bids are narrowed to match them. What survives feeds load counts, percentage
 * shares, bid price statistics, the top route corridors, a per-body-type mix and the most common
 * truck feet values. DashboardMetrics is the immutable result. Every "now" comparison uses the
 * caller-supplied nowMillis, so the same inputs always give the same output.
 */
package com.example.data

import kotlin.math.roundToInt

/**
 * Percent fields are rounded whole numbers. Price averages are truncated to Long and are 0 when
 * there is no data. bidVsFareDeltaPercent is null when either average is 0.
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


/**
 * selectedStates is matched exactly against loadingState and unloadingState as stored, with no
 * trimming or case change. The coverage counts below, by contrast, uppercase the states.
 */
fun computeDashboardMetrics(
    loads: List<LoadListing>,
    bids: List<LoadBid>,
    nowMillis: Long,
    timeRange: DashboardTimeRange = DashboardTimeRange.ALL_TIME,
    selectedStates: Set<String> = emptySet()
): DashboardMetrics {
    /**
     * Long.MIN_VALUE lets every createdAtMillis pass the >= test. With LAST_24_HOURS and nowMillis
     * 100,000,000, the cutoff is 13,600,000.
     */
    val timeCutoff = when (timeRange) {
        DashboardTimeRange.ALL_TIME -> Long.MIN_VALUE
        DashboardTimeRange.LAST_24_HOURS -> nowMillis - 24L * 60L * 60L * 1000L
        DashboardTimeRange.LAST_7_DAYS -> nowMillis - 7L * 24L * 60L * 60L * 1000L
    }

    // Filter loads based on time range and selected states
    val filteredLoads = loads.filter { load ->
        val matchesTime = load.createdAtMillis >= timeCutoff
        // An empty set means no state filter. Otherwise a load matches when either its origin or
        // its destination state is selected.
        val matchesState = selectedStates.isEmpty() || 
            load.loadingState in selectedStates || 
            load.unloadingState in selectedStates
        matchesTime && matchesState
    }
    
    /**
     * A set gives fast membership checks in the bid filters.
     */
    val filteredLoadIds = filteredLoads.map { it.id }.toSet()

    // Filter bids based on filtered loads or general filters if no filtered loads yet
    val validBids = bids.filter { it.bidAmount > 0L && (filteredLoads.isEmpty() || it.loadId in filteredLoadIds || (selectedStates.isEmpty() && it.createdAtMillis >= timeCutoff)) }
    /**
     * With states selected, only bids on filtered loads remain, so when no load matches, the
     * result is empty. With no states and a time range, all positive bids admitted because no load
     * matched are cut to those created at or after the cutoff.
     */
    val revisedBids = if (selectedStates.isNotEmpty()) validBids.filter { it.loadId in filteredLoadIds } else {
        if (timeRange != DashboardTimeRange.ALL_TIME) {
            validBids.filter { it.loadId in filteredLoadIds || (it.createdAtMillis >= timeCutoff) }
        } else {
            validBids
        }
    }

    /**
     * An ACTIVE load whose expiresAtMillis is at or before nowMillis is not active. It falls into
     * the closed or expired remainder.
     */
    val activeLoads = filteredLoads.filter { it.status == "ACTIVE" && it.expiresAtMillis > nowMillis }
    val bookedLoads = filteredLoads.filter { it.status == "BOOKED" }
    val totalLoads = filteredLoads.size
    val totalActiveLoads = activeLoads.size
    val totalBookedLoads = bookedLoads.size
    /**
     * This is the remainder: 10 loads with 4 active and 3 booked give 3.
     */
    val totalClosedOrExpiredLoads = (totalLoads - totalActiveLoads - totalBookedLoads).coerceAtLeast(0)
    /**
     * For example, 3 active of 8 is 37.5, which rounds to 38. Zero loads gives 0, which avoids a
     * division by zero.
     */
    val activeLoadShare = if (totalLoads == 0) 0 else ((totalActiveLoads.toFloat() * 100f) / totalLoads.toFloat()).roundToInt().coerceIn(0, 100)
    val bookedConversionShare = if (totalLoads == 0) 0 else ((totalBookedLoads.toFloat() * 100f) / totalLoads.toFloat()).roundToInt().coerceIn(0, 100)
    /**
     * Trimming and lowercasing make " Pune" and "pune" count once, and blank cities are dropped.
     */
    val activeOriginCityCoverage = activeLoads
        .map { it.loadingCity.trim().lowercase() }
        .filter { it.isNotBlank() }
        .distinct()
        .size
    /**
     * Both ends of every active load count, so one MH to KA load adds two states.
     */
    val activeStateCoverage = activeLoads
        .flatMap { listOf(it.loadingState.trim().uppercase(), it.unloadingState.trim().uppercase()) }
        .filter { it.isNotBlank() }
        .distinct()
        .size

    /**
     * These are all positive, because validBids already drops non-positive amounts. Its size
     * becomes totalBidsCount.
     */
    val positiveBidAmounts = revisedBids.map { it.bidAmount }
    /**
     * toLong truncates the Double average, so bids of 100 and 101 average 100.
     */
    val avgBidPrice = if (positiveBidAmounts.isEmpty()) 0L else positiveBidAmounts.average().toLong()
    val minBidPrice = positiveBidAmounts.minOrNull() ?: 0L
    val maxBidPrice = positiveBidAmounts.maxOrNull() ?: 0L
    val pendingBids = revisedBids.count { it.status == "PENDING" }
    /**
     * Accepted and booked bids are pooled into one count and one average.
     */
    val acceptedOrBookedBidEntries = revisedBids.filter { it.status == "ACCEPTED" || it.status == "BOOKED" }
    val acceptedOrBookedBids = acceptedOrBookedBidEntries.size
    val acceptedOrBookedAvgBidPrice = if (acceptedOrBookedBidEntries.isEmpty()) 0L else acceptedOrBookedBidEntries.map { it.bidAmount }.average().toLong()

    /**
     * Non-positive fares are skipped so they do not drag the average down. Fares come from loads,
     * not bids.
     */
    val avgPostedFare = filteredLoads
        .map { it.tripFare }
        .filter { it > 0L }
        .let { values -> if (values.isEmpty()) 0L else values.average().toLong() }
    /**
     * Zero averages give null, which also avoids dividing by zero. An average bid of 9,000 against
     * a fare of 10,000 gives -10; a negative value means bids sit below posted fares.
     */
    val bidVsFareDeltaShare = if (avgBidPrice <= 0L || avgPostedFare <= 0L) {
        null
    } else {
        (((avgBidPrice - avgPostedFare).toDouble() / avgPostedFare.toDouble()) * 100.0).roundToInt()
    }

    /**
     * Bids are grouped once here so each corridor looks up its own bids by load id.
     */
    val bidsByLoadId = revisedBids.groupBy { it.loadId }

    /**
     * The key is the normalized city and state at each end, so A to B and B to A are separate
     * corridors. Loads with a blank city at either end are left out.
     */
    val corridorGroups = filteredLoads
        .filter { it.loadingCity.isNotBlank() && it.unloadingCity.isNotBlank() }
        .groupBy { load ->
            listOf(
                load.loadingCity.trim().lowercase(),
                load.loadingState.trim().uppercase(),
                load.unloadingCity.trim().lowercase(),
                load.unloadingState.trim().uppercase()
            ).joinToString("|")
        }

    /**
     * This is the largest corridor size, at least 1, used as the volumeFraction denominator. Sizes
     * 5 and 2 give 1.0 and 0.4.
     */
    val maxCorridorTotalLoads = (corridorGroups.values.maxOfOrNull { it.size } ?: 1).coerceAtLeast(1)
    /**
     * Corridors sort by total loads, then active loads, average bid and average fare, all
     * descending, then by fromCity ascending. Only the first six are kept.
     */
    val corridorCards = corridorGroups.values.map { group ->
        val sample = group.first()
        val activeCount = group.count { it.status == "ACTIVE" && it.expiresAtMillis > nowMillis }
        val bookedCount = group.count { it.status == "BOOKED" }
        // Unlike the fares, the average distance is rounded to Int. Non-positive tripKm values are
        // skipped.
        val avgFareKm = group.map { it.tripKm }.filter { it > 0 }.let { if (it.isEmpty()) 0 else it.average().roundToInt() }
        val avgTripFare = group.map { it.tripFare }.filter { it > 0L }.let { if (it.isEmpty()) 0L else it.average().toLong() }
        // bidCount counts every bid on the corridor's loads. All of these are positive already, so
        // the filter that follows keeps them all.
        val relatedBids = group.flatMap { bidsByLoadId[it.id].orEmpty() }
        val avgCorridorBid = relatedBids.map { it.bidAmount }.filter { it > 0L }.let { if (it.isEmpty()) 0L else it.average().toLong() }
        FreightCorridorMetric(
            fromCity = sample.loadingCity.trim(),
            fromState = sample.loadingState.trim().uppercase(),
            toCity = sample.unloadingCity.trim(),
            toState = sample.unloadingState.trim().uppercase(),
            totalLoads = group.size,
            activeLoads = activeCount,
            bookedLoads = bookedCount,
            avgKm = avgFareKm,
            avgPostedFare = avgTripFare,
            avgBidPrice = avgCorridorBid,
            bidCount = relatedBids.size,
            volumeFraction = (group.size.toFloat() / maxCorridorTotalLoads.toFloat()).coerceIn(0f, 1f)
        )
    }.sortedWith(
        compareByDescending<FreightCorridorMetric> { it.totalLoads }
            .thenByDescending { it.activeLoads }
            .thenByDescending { it.avgBidPrice }
            .thenByDescending { it.avgPostedFare }
            .thenBy { it.fromCity }
    ).take(6)

    /**
     * There is one row per body type option, even when it has no loads. Loads whose vehicleType
     * matches no option exactly appear in no row, and sharePercent divides by all filtered loads,
     * so the shares can total under 100.
     */
    val vehicleMixCards = IndianTransportConstants.BODY_TYPE_POST_OPTIONS.map { bodyType ->
        val typeLoads = filteredLoads.filter { it.vehicleType == bodyType }
        
        VehicleMixMetric(
            bodyType = bodyType,
            totalLoads = typeLoads.size,
            activeLoads = typeLoads.count { it.status == "ACTIVE" && it.expiresAtMillis > nowMillis },
            avgPostedFare = typeLoads.map { it.tripFare }.filter { it > 0L }.let { values -> if (values.isEmpty()) 0L else values.average().toLong() },
            sharePercent = if (totalLoads == 0) 0 else ((typeLoads.size.toFloat() * 100f) / totalLoads.toFloat()).roundToInt()
        )
    }.sortedByDescending { it.totalLoads }

    /**
     * Feet values are trimmed and counted as exact strings, and the five most frequent are kept.
     */
    val topFeetOptions = filteredLoads
        .map { it.feet.trim() }
        .filter { it.isNotBlank() }
        .groupingBy { it }
        .eachCount()
        .entries
        .sortedByDescending { it.value }
        .take(5)
        .map { it.key to it.value }

    /**
     * totalBidsCount counts the revised bids, not the raw input.
     */
    return DashboardMetrics(
        totalLoadsCount = totalLoads,
        totalActiveLoads = totalActiveLoads,
        bookedLoadsCount = totalBookedLoads,
        closedOrExpiredCount = totalClosedOrExpiredLoads,
        activeSharePercent = activeLoadShare,
        bookingConversionPercent = bookedConversionShare,
        activeOriginCitiesCount = activeOriginCityCoverage,
        activeStatesCount = activeStateCoverage,
        totalBidsCount = positiveBidAmounts.size,
        averageBiddingPrice = avgBidPrice,
        minBidPrice = minBidPrice,
        maxBidPrice = maxBidPrice,
        pendingBidsCount = pendingBids,
        acceptedOrBookedBidsCount = acceptedOrBookedBids,
        averageAcceptedBidPrice = acceptedOrBookedAvgBidPrice,
        averagePostedFare = avgPostedFare,
        bidVsFareDeltaPercent = bidVsFareDeltaShare,
        topCorridors = corridorCards,
        vehicleMix = vehicleMixCards,
        topTruckFeet = topFeetOptions
    )
}
