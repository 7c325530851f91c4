package com.example.data

/** A language the app offers: its code, the label in the language menu, and its own name. */
data class AppLanguageOption(
    val code: String,
    val menuLabel: String,
    val nativeName: String
)
