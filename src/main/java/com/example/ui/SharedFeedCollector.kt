/*
 * Alerts on newly seen active loads from the shared feed once it has reported an active state
 * before. The first active emission only seeds the seen id set, using this collector's own
 * baseline flag. The set itself is shared with AlertBaselineCollector.
 */
package com.example.ui

import com.example.data.PreferredFiltersStore
import com.example.service.MatchingLoadNotifier
import kotlinx.coroutines.flow.FlowCollector

class SharedFeedCollector(
    private val model: LoadMarketViewModel
) : FlowCollector<SharedFeedStatus> {
    override suspend fun emit(status: SharedFeedStatus) {
        if (status !is SharedFeedStatus.Active) {
            return
        }
        val loads = status.loads
        val nowMillis = System.currentTimeMillis()
        val activeLoads = loads.filter { load ->
            load.status == "ACTIVE" && load.expiresAtMillis > nowMillis
        }
        if (!model.sharedBaselineCaptured) {
            model.sharedBaselineCaptured = true
            for (load in activeLoads) {
                model.seenActiveLoadIds.add(load.id)
            }
        } else {
            for (load in activeLoads) {
                // Unlike the app-wide collector, this one does not skip loads posted by this
                // carrier.
                if (model.seenActiveLoadIds.add(load.id)) {
                    if (PreferredFiltersStore.matchesSavedPreferences(model.appContext, load)) {
                        MatchingLoadNotifier.notifyMatchingLoad(model.appContext, load)
                    }
                }
            }
        }
    }
}
