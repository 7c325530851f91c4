package com.example.ui.screens

/**
 * Same fields as CallPickerState but a separate type, so the two cannot be passed for each other.
 */
internal data class MyLoadsCallPicker( // state of the phone number chooser dialog
    val contactName: String,
    val primaryPhone: String,
    val secondaryPhone: String,
)
