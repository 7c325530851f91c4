/*
 * Decides how to reach a bid's poster from two phone strings. It either stores a picker, named
 * from bid.posterName, in shared Compose state, or it dials at once through dialPhone.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.LoadBid
import com.example.ui.components.dialPhone

internal class PosterCallLambda(
    private val posterPhone: String,
    private val secondaryPhone: String,
    private val bid: LoadBid,
    private val context: Context,
    private val callPicker: MutableState<MyLoadsCallPicker?>
) : () -> Unit {

    override fun invoke() {
        // Two distinct numbers: let the user choose; otherwise dial whichever one is set.
        if (posterPhone.isNotBlank() && secondaryPhone.isNotBlank() && posterPhone != secondaryPhone) {
            // On this path, setting callPicker is the only effect; no call is placed, and the
            // poster's name comes from the captured bid, not from a separate parameter.
            callPicker.value = MyLoadsCallPicker(
                bid.posterName,
                posterPhone,
                secondaryPhone
            )
        } else {
            // This branch runs when a number is blank or both numbers are equal. Equal non-blank
            // numbers dial posterPhone, and if both are blank neither case matches and nothing is
            // dialed.
            when {
                posterPhone.isNotBlank() -> dialPhone(context, posterPhone)
                secondaryPhone.isNotBlank() -> dialPhone(context, secondaryPhone)
            }
        }
    }
}
