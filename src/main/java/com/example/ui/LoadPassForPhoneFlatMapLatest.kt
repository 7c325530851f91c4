/*
 * Subscribes to the load pass for a phone number only when the string is exactly ten characters
 * long; any other length, for example six or empty, emits one null and completes.
 */
package com.example.ui

import com.example.data.LoadPass
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.FlowPreview::class)
internal suspend fun FlowCollector<LoadPass?>.loadPassForPhoneFlatMapLatest(
    viewModel: LoadMarketViewModel,
    phone10Digits: String,
) {
    (if (phone10Digits.length == 10) viewModel.repository.observeLoadPassForPhone(phone10Digits) else flowOf(null)).also { emitAll(it) }
}
