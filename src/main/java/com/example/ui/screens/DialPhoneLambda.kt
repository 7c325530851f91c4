/*
 * Wraps a captured Context as a one-argument action that hands each phone string to dialPhone.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.dialPhone

internal class DialPhoneLambda(
    private val context: Context
) : (String) -> Unit {

    override fun invoke(phone: String) {
        dialPhone(context, phone)
    }
}
