/*
 * Binds updateSelectedBodyType of one LoadMarketViewModel into a one-argument function value that
 * forwards a single body type string.
 */
package com.example

import com.example.ui.LoadMarketViewModel

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class UpdateSelectedBodyTypeRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "updateSelectedBodyType",
    "updateSelectedBodyType(Ljava/lang/String;)V",
    0
), Function1<String, Unit> {
    override fun invoke(bodyType: String) {
        (receiver as LoadMarketViewModel).updateSelectedBodyType(bodyType)
    }
}
