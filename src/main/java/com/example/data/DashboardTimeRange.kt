/*
 * Time windows the dashboard can filter by, each with a display label.
 */
package com.example.data

enum class DashboardTimeRange(val label: String) {
    ALL_TIME("All Time"),
    LAST_7_DAYS("7 Days"),
    LAST_24_HOURS("24 Hours")
}
