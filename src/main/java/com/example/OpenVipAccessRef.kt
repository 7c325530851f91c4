/*
 * Binds openVipAccess of one LoadMarketViewModel into a no-argument function value that calls it
 * on the stored receiver.
 */
package com.example

import com.example.ui.LoadMarketViewModel

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class OpenVipAccessRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "openVipAccess",
    "openVipAccess()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as LoadMarketViewModel).openVipAccess()
    }
}
