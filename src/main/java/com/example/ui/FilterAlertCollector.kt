/*
 * Raises an alert when the shared filter has criteria and the latest find-loads list has active,
 * unexpired loads matching them. A signature of the sorted criteria plus the match count is stored
 * on the view model and suppresses repeats. Each alert notifies on the device for the first match
 * and writes a MATCHING_LOAD notification record through the repository, sent from and to the
 * carrier.
 */
package com.example.ui

import com.example.data.SharedFilterState
import com.example.data.UiState
import com.example.service.MatchingLoadNotifier
import kotlinx.coroutines.flow.FlowCollector

class FilterAlertCollector(
    private val model: LoadMarketViewModel
) : FlowCollector<SharedFilterState> {
    override suspend fun emit(filter: SharedFilterState) {
        val hasCriteria = filter.selectedFeet.isNotEmpty() ||
                filter.selectedBodyType != "ALL" ||
                filter.selectedStates.isNotEmpty() ||
                filter.selectedCities.isNotEmpty()

        // A filter with no feet, states or cities and body type ALL never alerts.
        if (!hasCriteria) return

        // Loads come from the latest find-loads state rather than from this flow, and a
        // non-success state contributes no loads.
        val uiState = model.findLoadsState.value
        val allLoads = (uiState as? UiState.Success)?.data ?: emptyList()
        val nowMillis = System.currentTimeMillis()

        // The search text is cleared, so only the structured criteria decide the matches.
        val matchingLoads = model.filterLoads(
            loads = allLoads.filter { load ->
                load.status == "ACTIVE" && load.expiresAtMillis > nowMillis
            },
            queryOverride = filter.copy(searchQuery = "")
        )

        val sortedFeet = filter.selectedFeet.sorted()
        val bodyType = filter.selectedBodyType
        val sortedStates = filter.selectedStates.sorted()
        val sortedCities = filter.selectedCities.sorted()
        val count = matchingLoads.size

        // Sorting makes the signature independent of selection order; for example, feet 32 then 20
        // with ALL, no states or cities and 3 matches gives "[20, 32]|ALL|[]|[]|3", and a later
        // count of 4 alerts again.
        val signature = "$sortedFeet|$bodyType|$sortedStates|$sortedCities|$count"
        // With no matches the stored signature is left as it was.
        if (matchingLoads.isNotEmpty() && signature != model.lastAlertSignature) {
            model.lastAlertSignature = signature

            val descriptionParts = mutableListOf<String>()
            if (filter.selectedCities.isNotEmpty()) {
                descriptionParts.add(filter.selectedCities.joinToString(", "))
            }
            if (filter.selectedFeet.isNotEmpty()) {
                descriptionParts.add(filter.selectedFeet.joinToString(", "))
            }
            if (filter.selectedBodyType != "ALL") {
                descriptionParts.add(filter.selectedBodyType)
            }
            if (filter.selectedStates.isNotEmpty()) {
                descriptionParts.add(filter.selectedStates.joinToString(", "))
            }
            // The parts are ordered cities, feet, body type, states and joined with a bullet.
            val criteriaDesc = descriptionParts.joinToString(" \u2022 ")

            // Trigger live notification!
            MatchingLoadNotifier.notifyMatchingLoad(model.appContext, matchingLoads.first())

            model.repository.addNotification(
                targetUid = model.carrierId,
                senderUid = model.carrierId,
                type = "MATCHING_LOAD",
                title = "${matchingLoads.size} Matching Live Loads",
                message = "Live loads found matching: $criteriaDesc",
                loadId = matchingLoads.first().id
            )
        }
    }
}
