/*
 * Merges active shared loads, the ids booked through the app and the signed-in uid into one
 * SharedFeedStatus stream, recomputed by activeFeedStatus whenever any source emits.
 */
package com.example.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.FlowPreview::class)
internal suspend fun FlowCollector<SharedFeedStatus>.sharedFeedStatusFlatMapLatest(
    viewModel: LoadMarketViewModel,
    // Only used to restart the subscription; the value itself is ignored.
    ticker: Int,
) {
    // Pairing the first two sources lets the second combine destructure them; nothing is emitted
    // until all three have produced a first value.
    viewModel.sharedTransportRepository.observeActiveSharedLoads()
        .combine(viewModel.bookedSharedLoadIds) { sharedLoads, bookedSharedLoadIds ->
            sharedLoads to bookedSharedLoadIds
        }
        .combine(viewModel._firebaseUserUid) { (sharedLoads, bookedSharedLoadIds), firebaseUid ->
            // distinctBy keeps the first load per id; loads booked through the app are then hidden.
            activeFeedStatus(
                unbookedListings(sharedLoads.distinctBy { it.id }, bookedSharedLoadIds),
                firebaseUid,
            )
        }
        .catch { error ->
            if (error is CancellationException) throw error
            // Any failure other than cancellation becomes one Error status and the stream then
            // ends; errors without a localized message use the fixed fallback text.
            emit(
                SharedFeedStatus.Error(
                    error.localizedMessage ?: "Unable to read shared live loads",
                ),
            )
        }
        .also { emitAll(it) }
}
