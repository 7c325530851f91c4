/*
 * Binds openVipAccess of one LoadMarketViewModel as a second no-argument function value, with the
 * same name and descriptor as OpenVipAccessRef.
 */
package com.example

import com.example.ui.LoadMarketViewModel

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class OpenVipAccessSecondRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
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
