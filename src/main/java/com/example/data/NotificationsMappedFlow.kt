/*
 * Turns each query snapshot from the source into a notification list sorted newest first,
 * re-emitting the whole list on every snapshot.
 */
package com.example.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow

internal class NotificationsMappedFlow(
    private val source: Flow<*>
) : Flow<List<UserNotification>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<UserNotification>>) {
        source.collect {
            val snapshot = it as QuerySnapshot
            // mapNotNull drops any document whose conversion yields null.
            val rawList = snapshot.documents.mapNotNull { doc ->
                doc.toObject(UserNotification::class.java)
            }
            val sortedList = rawList.sortedWith(CreatedAtDescendingComparator())
            collector.emit(sortedList)
        }
    }
}
