package com.example

import com.example.ui.LoadMarketViewModel

/**
 * In the descriptor, JJ are the two Long parameters between the load id and the vehicle number.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class SaveTripTrackingOnLoadRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    4,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "saveTripTrackingOnLoad",
    "saveTripTrackingOnLoad(Ljava/lang/String;JJLjava/lang/String;)V",
    0
), Function4<String, Long, Long, String, Unit> {
    override fun invoke(loadId: String, advance: Long, balance: Long, vehicleNumber: String) {
        (receiver as LoadMarketViewModel).saveTripTrackingOnLoad(loadId, advance, balance, vehicleNumber)
    }
}
