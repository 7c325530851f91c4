/*
 * Copies each collected load into the view model's matching-load popup state, replacing any
 * earlier value.
 */
package com.example.ui

import com.example.data.LoadListing
import kotlinx.coroutines.flow.FlowCollector

class MatchingLoadPopupCollector(
    private val model: LoadMarketViewModel
) : FlowCollector<LoadListing> {
    override suspend fun emit(value: LoadListing) {
        model._matchingLoadPopup.value = value
    }
}
