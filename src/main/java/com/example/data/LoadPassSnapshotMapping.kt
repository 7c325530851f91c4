/*
 * Maps each document snapshot to a LoadPass, or null when the document is absent.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<DocumentSnapshot>.toLoadPass(): Flow<LoadPass?> {
    return map { snapshot ->
        if (snapshot.exists()) {
            // Server timestamps that are still pending take a local estimate instead of null.
            snapshot.toObject(
                LoadPass::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
            )
        } else {
            null
        }
    }
}
