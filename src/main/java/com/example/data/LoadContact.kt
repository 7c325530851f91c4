/*
 * Maps a Firestore document holding a load's poster phones, booked bidder and active flag; every
 * property has a default, giving the no-argument constructor Firestore needs to deserialize.
 */
package com.example.data

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields without a matching property are ignored on read; id comes from the document ID,
 * and null timestamps are filled in by the server on write.
 */
@IgnoreExtraProperties
data class LoadContact(
    @DocumentId
    val id: String = "",
    val posterUid: String = "",
    val posterPhone: String = "",
    val secondaryPhone: String = "",
    val bookedBidderUid: String = "",
    val bookedBidderPhone: String = "",
    val activeContact: Boolean = true,
    @ServerTimestamp
    val createdAt: com.google.firebase.Timestamp? = null,
    @ServerTimestamp
    val updatedAt: com.google.firebase.Timestamp? = null
)
