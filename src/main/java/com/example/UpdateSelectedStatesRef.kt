/*
 * Binds updateSelectedStates of one LoadMarketViewModel into a one-argument function value that
 * forwards a whole Set of strings, which appears as java.util.Set in the descriptor.
 */
package com.example

import com.example.ui.LoadMarketViewModel

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class UpdateSelectedStatesRef(viewModel: LoadMarketViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    viewModel,
    com.example.ui.LoadMarketViewModel::class.java,
    "updateSelectedStates",
    "updateSelectedStates(Ljava/util/Set;)V",
    0
), Function1<Set<String>, Unit> {
    override fun invoke(states: Set<String>) {
        (receiver as LoadMarketViewModel).updateSelectedStates(states)
    }
}
