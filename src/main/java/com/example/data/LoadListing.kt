package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * A single cargo load posted by a poster.
 */
@IgnoreExtraProperties
data class LoadListing(
    @DocumentId val id: String = "",
    val posterUid: String = "",
    val posterName: String = "",
    val loadingCity: String = "",
    val loadingDistrict: String = "",
    val loadingState: String = "",
    val unloadingCity: String = "",
    val unloadingDistrict: String = "",
    val unloadingState: String = "",
    val vehicleType: String = "",
    val feet: String = "",
    val weightTons: Double = 0.0,
    val materialType: String = "",
    val tripFare: Long = 0,
    val tripKm: Int = 0,
    val pickupDate: String = "",
    val pickupTime: String = "",
    val jitteredLat: Double = 0.0,
    val jitteredLng: Double = 0.0,
    val status: String = "ACTIVE",
    val bookedBidderUid: String = "",
    val bookedBidderName: String = "",
    val bookedAmount: Long = 0,
    val advanceAmount: Long = 0,
    val balanceAmount: Long = 0,
    val vehicleNumber: String = "",
    val createdAtMillis: Long = 0L,
    val expiresAtMillis: Long = 0L,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
    // Local-only fields, excluded from Firestore
    @get:Exclude val isSharedTransportLoad: Boolean = false,
    @get:Exclude val sharedSourceLabel: String = "",
    @get:Exclude val localPrimaryPhone: String = "",
    @get:Exclude val localSecondaryPhone: String = "",
    @get:Exclude val rawMessageNote: String = "",
    @get:Exclude val partLoad: Boolean = false,
    @get:Exclude val urgent: Boolean = false
)
