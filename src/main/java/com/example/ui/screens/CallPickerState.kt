package com.example.ui.screens

/**
 * As a data class, two instances are equal when all three fields match.
 */
internal data class CallPickerState( // state of the phone number chooser dialog
    val posterName: String,
    val primaryPhone: String,
    val secondaryPhone: String,
)
