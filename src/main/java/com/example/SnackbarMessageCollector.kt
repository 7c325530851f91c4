/*
 * Shows each String collected from a flow in a snackbar; because showSnackbar suspends until the
 * snackbar is dismissed, messages appear one at a time.
 */
package com.example

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
