/*
 * Groups two-letter state codes into six regions, each carrying an id equal to its constant name,
 * a full label and a short label.
 */
package com.example.ui.components

/**
 * No state code appears in more than one region's set, so a code matches at most one region, and
 * codes in no set match none.
 */
enum class IndiaFreightRegion(
    val id: String,
    val label: String,
    val shortLabel: String,
    val stateCodes: Set<String>,
) {
    SOUTH(
        id = "SOUTH",
        label = "South India",
        shortLabel = "South",
        stateCodes = setOf("KA", "TN", "TS", "AP", "KL", "PY", "LD"),
    ),
    WEST(
        id = "WEST",
        label = "West India",
        shortLabel = "West",
        stateCodes = setOf("MH", "GJ", "GA", "DD"),
    ),
    NORTH(
        id = "NORTH",
        label = "North India",
        shortLabel = "North",
        stateCodes = setOf("DL", "HR", "UP", "PB", "RJ", "CH", "UK", "HP", "JK", "LA"),
    ),
    EAST(
        id = "EAST",
        label = "East India",
        shortLabel = "East",
        stateCodes = setOf("WB", "OD", "BR", "JH", "AN"),
    ),
    CENTRAL(
        id = "CENTRAL",
        label = "Central India",
        shortLabel = "Central",
        stateCodes = setOf("MP", "CG"),
    ),
    /**
     * Unlike the other regions, whose short label just drops "India", this one abbreviates to
     * N-East.
     */
    NORTHEAST(
        id = "NORTHEAST",
        label = "North-East",
        shortLabel = "N-East",
        stateCodes = setOf("AS", "AR", "MN", "ML", "MZ", "NL", "SK", "TR"),
    ),
    ;

}
