package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * A bid placed by a bidder (bidderUid) on a load (loadId).
 */
@IgnoreExtraProperties
data class LoadBid(
    @DocumentId
    val id: String = "",

    val loadId: String = "",
    val posterUid: String = "",
    val posterName: String = "",

    val bidderUid: String = "",
    val bidderName: String = "",
    val bidderPhone: String = "",
    val bidderDlNumber: String = "",

    val bidAmount: Long = 0L,

    val status: String = "PENDING",

    val routeSummary: String = "",
    val vehicleSummary: String = "",

    val advanceAmount: Long = 0L,
    val balanceAmount: Long = 0L,
    val vehicleNumber: String = "",

    val createdAtMillis: Long = 0L,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
