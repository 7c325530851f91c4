package com.example.ui.screens

/**
 * With only two values, a `when` expression over this enum is exhaustive without an `else` branch.
 */
private enum class PickerTarget { LOADING, UNLOADING }
