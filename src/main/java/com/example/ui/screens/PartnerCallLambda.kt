/*
 * Decides how to reach a partner from two phone strings. It either publishes a picker to shared
 * Compose state for the UI to show, or it dials at once through dialPhone.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.ui.components.dialPhone

internal class PartnerCallLambda(
    private val partnerPhone: String,
    private val partnerSecondary: String,
    private val partnerName: String,
    private val context: Context,
    private val callPicker: MutableState<MyLoadsCallPicker?>
) : () -> Unit {

    override fun invoke() {
        // Two distinct numbers: let the user choose; otherwise dial whichever one is set.
        if (partnerPhone.isNotBlank() && partnerSecondary.isNotBlank() && partnerPhone != partnerSecondary) {
            // On this path, setting callPicker is the only effect; no call is placed here, and
            // whatever reads this state reacts to the new MyLoadsCallPicker.
            callPicker.value = MyLoadsCallPicker(
                partnerName,
                partnerPhone,
                partnerSecondary
            )
        } else {
            // This branch runs when a number is blank or both numbers are equal. Equal non-blank
            // numbers dial through the first branch, and if both are blank nothing happens.
            when {
                partnerPhone.isNotBlank() -> dialPhone(context, partnerPhone)
                partnerSecondary.isNotBlank() -> dialPhone(context, partnerSecondary)
            }
        }
    }
}
