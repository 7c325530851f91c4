/*
 * Flow of normalized phone strings built by collecting the profile source through
 * PhoneMapCollector, so each profile emission yields one string.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PhoneMapFlow(
    private val source: Flow<com.example.data.UserProfile?>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(PhoneMapCollector(collector))
    }
}
