/*
 * Maps a Firestore document describing a phone-linked pass with a day count, active flag and
 * millisecond activation and expiry times, where the server fills in both timestamps.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are skipped on read, and every property has a default so Firestore can
 * build the object without arguments; id comes from the document's own id.
 */
@IgnoreExtraProperties
data class LoadPass(
    @DocumentId
    val id: String = "",
    val phone: String = "",
    val passName: String = "Load Market Pass",
    val grantedDays: Int = 30,
    val active: Boolean = false,
    val activatedAtMillis: Long = 0L,
    val expiresAtMillis: Long = 0L,
    val grantedByUid: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
