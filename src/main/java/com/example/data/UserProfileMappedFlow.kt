/*
 * Each source element is converted to a UserProfile or null by UserProfileMappingCollector before
 * reaching the collector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

internal class UserProfileMappedFlow(private val source: Flow<*>) : Flow<UserProfile?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<UserProfile?>) {
        source.collect(UserProfileMappingCollector(collector))
    }
}
