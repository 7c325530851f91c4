package com.example

import com.example.ui.LoadMarketViewModel

/**
 * Zero-arity bound reference; calling it runs openDashboard on the captured view model.
 */
private class OpenDashboardRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "openDashboard",
    "openDashboard()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as LoadMarketViewModel).openDashboard()
    }
}
