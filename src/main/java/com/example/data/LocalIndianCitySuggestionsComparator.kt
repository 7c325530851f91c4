package com.example.data

/**
 * Orders suggestions whose city or place name starts with the query first.
 */
class LocalIndianCitySuggestionsComparator(private val q: String) : Comparator<PlaceSuggestion> {
        override fun compare(a: PlaceSuggestion, b: PlaceSuggestion): Int {
            val aStarts = a.city.lowercase().startsWith(q) || a.placeName.lowercase().startsWith(q)
            val bStarts = b.city.lowercase().startsWith(q) || b.placeName.lowercase().startsWith(q)
            // Reversed operands put prefix matches first; q must already be lowercase, since only
            // the suggestion side is lowercased.
            return bStarts.compareTo(aStarts)
        }
    }
