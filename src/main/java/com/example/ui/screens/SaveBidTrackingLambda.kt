/*
 * Binds a bid to onSaveBidTracking, so an action given two Long values and a string saves them for
 * that bid.
 */
package com.example.ui.screens

import com.example.data.LoadBid

internal class SaveBidTrackingLambda(
    private val onSaveBidTracking: (LoadBid, Long, Long, String) -> Unit,
    private val bid: LoadBid
) : (Long, Long, String) -> Unit {

    override fun invoke(
        adv: Long,
        bal: Long,
        veh: String
    ) {
        onSaveBidTracking(bid, adv, bal, veh)
    }
}
