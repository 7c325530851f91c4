/*
 * Pairs a feet value, held as a string, with an integer count.
 */
package com.example.ui.screens

internal data class FeetPostCount(val feet: String, val count: Int)
