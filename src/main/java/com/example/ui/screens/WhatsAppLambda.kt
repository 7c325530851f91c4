/*
 * Wraps a captured Context as a one-argument action that passes each phone string to openWhatsApp.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.openWhatsApp

internal class WhatsAppLambda(
    private val context: Context
) : (String) -> Unit {

    override fun invoke(phone: String) {
        openWhatsApp(context, phone)
    }
}
