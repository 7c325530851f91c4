/*
 * Passes along every user profile list from the repository while signedIn is true; otherwise one
 * empty list is emitted and the call returns without subscribing.
 */
package com.example.ui

import com.example.data.UserProfile
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.FlowPreview::class)
internal suspend fun FlowCollector<List<UserProfile>>.allUsersFlatMapLatest(
    viewModel: LoadMarketViewModel,
    signedIn: Boolean,
) {
    (if (signedIn) viewModel.repository.observeAllUsers() else flowOf(emptyList())).also { emitAll(it) }
}
