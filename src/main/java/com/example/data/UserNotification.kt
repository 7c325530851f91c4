/*
 * Holds a notification stored in Firestore; every field has a default so the SDK can build it
 * without arguments, and it fills id from the document ID.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields with no matching property are ignored on read instead of causing an error.
 */
@IgnoreExtraProperties
data class UserNotification(
    @DocumentId val id: String = "",
    val userId: String = "",
    val senderUid: String = "",
    val type: String = "MATCHING_LOAD",
    val title: String = "",
    val message: String = "",
    val loadId: String = "",
    val read: Boolean = false,
    val createdAtMillis: Long = 0L,
    @ServerTimestamp val createdAt: Timestamp? = null
)
