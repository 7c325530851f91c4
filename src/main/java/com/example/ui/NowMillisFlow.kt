package com.example.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

/** Emits wall-clock millis once a second. */
internal fun nowMillisFlow() = flow {
    // Never completes; collectors must cancel it.
    while (true) {
        emit(System.currentTimeMillis())
        // Gaps are at least 1000 ms and drift.
        delay(1000L)
    }
}
