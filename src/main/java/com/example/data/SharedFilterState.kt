/*
 * Immutable snapshot of the load-list filters, whose defaults mean no filtering, plus a flag
 * showing whether any filter is set.
 */
package com.example.data

data class SharedFilterState(
    val searchQuery: String = "",
    val selectedFeet: Set<String> = emptySet(),
    val selectedBodyType: String = "ALL",
    val selectedStates: Set<String> = emptySet(),
    val selectedCities: Set<String> = emptySet()
) {
    /**
     * A whitespace-only query counts as inactive.
     */
    val hasActiveFilter: Boolean
        get() = searchQuery.isNotBlank()
            || selectedFeet.isNotEmpty()
            || selectedBodyType != "ALL"
            || selectedStates.isNotEmpty()
            || selectedCities.isNotEmpty()
}
