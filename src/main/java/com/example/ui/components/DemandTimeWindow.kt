/*
 * Lists three time windows, each paired with a display label.
 */
package com.example.ui.components

enum class DemandTimeWindow(val label: String) {
    ALL("All Data"),
    LAST_7_DAYS("Last 7 Days"),
    LIVE_NOW("Live Now"),
}
