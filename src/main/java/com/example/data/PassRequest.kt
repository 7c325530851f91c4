package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * A pass request stored as a Firestore document.
 */
@IgnoreExtraProperties
data class PassRequest(
    @DocumentId val id: String = "", // Real document ID
    val uid: String = "",
    val email: String = "",
    val ownerName: String = "",
    val phone: String = "",
    val dlNumber: String = "",
    val dateOfBirth: String = "",
    val passName: String = "Load Market Pass",
    val requestedDays: Int = 30,
    val grantedDays: Int = 0,
    val status: String = "PENDING",
    val activatedAtMillis: Long = 0L,
    val expiresAtMillis: Long = 0L,
    val reviewedByUid: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    // The request stores its creation time only as createdAt; lists order by it in milliseconds.
    @get:Exclude
    val createdAtMillis: Long get() = createdAt?.toDate()?.time ?: 0L
}
