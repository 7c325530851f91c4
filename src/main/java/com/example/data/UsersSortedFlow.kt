/*
 * Decodes and sorts each QuerySnapshot from source into a user list, and collects source again for
 * every collector.
 */
package com.example.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow

class UsersSortedFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<UserProfile>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<UserProfile>>) {
        source.collect(UsersSortingCollector(collector))
    }
}
