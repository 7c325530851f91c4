/*
 * Binds a load, so the three tracking values passed at invoke time are saved through
 * onSaveLoadTracking.
 */
package com.example.ui.screens

import com.example.data.LoadListing

internal class SaveLoadTrackingLambda(
    private val onSaveLoadTracking: (String, Long, Long, String) -> Unit,
    private val load: LoadListing
) : (Long, Long, String) -> Unit {

    override fun invoke(
        adv: Long,
        bal: Long,
        veh: String
    ) {
        // Only load.id is passed on here, not the whole LoadListing.
        onSaveLoadTracking(
            load.id,
            adv,
            bal,
            veh
        )
    }
}
