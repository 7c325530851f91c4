/*
 * Turns successful load lists into device alerts for loads that appear after the first list. The
 * first Success only records the active load ids in the view model's seen set. Later lists alert
 * only on ids not yet in that set. The set is shared with SharedFeedCollector, so an id recorded
 * by either collector never alerts here.
 */
package com.example.ui

import com.example.data.LoadListing
import com.example.data.PreferredFiltersStore
import com.example.data.UiState
import com.example.service.MatchingLoadNotifier
import kotlinx.coroutines.flow.FlowCollector

class AlertBaselineCollector(
    private val model: LoadMarketViewModel
) : FlowCollector<UiState<List<LoadListing>>> {
    override suspend fun emit(state: UiState<List<LoadListing>>) {
        // Loading and error states return early and do not count as the baseline.
        if (state !is UiState.Success) {
            return
        }
        val loads = state.data
        val nowMillis = System.currentTimeMillis()
        val activeLoads = loads.filter { load ->
            load.status == "ACTIVE" && load.expiresAtMillis > nowMillis
        }
        if (!model.appBaselineCaptured) {
            model.appBaselineCaptured = true
            for (load in activeLoads) {
                model.seenActiveLoadIds.add(load.id)
            }
        } else {
            for (load in activeLoads) {
                // add returns true only for an unseen id, so the carrier's own loads are still
                // marked seen before being skipped; for example, lists {A,B} then {A,B,C} consider
                // only C.
                if (model.seenActiveLoadIds.add(load.id)) {
                    if (load.posterUid == model.carrierId) continue

                    if (PreferredFiltersStore.matchesSavedPreferences(model.appContext, load)) {
                        MatchingLoadNotifier.notifyMatchingLoad(model.appContext, load)
                    }
                }
            }
        }
    }
}
