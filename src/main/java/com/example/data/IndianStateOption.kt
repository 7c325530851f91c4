package com.example.data

/** A state as its two-letter code and full name. */
data class IndianStateOption(
    val code: String,
    val name: String
)
