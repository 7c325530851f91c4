package com.example.data

/**
 * Geocode Indian destination to latitude/longitude.
 */
internal class MapplsServiceGeocodeCityState(
    private val city: String,
    private val district: String,
    private val stateCode: String,
    private val service: MapplsService
) {
    suspend operator fun invoke(): Pair<Double, Double> {
        val cleanCity = city.trim().lowercase()
        if (cleanCity.isNotEmpty()) {
            // Priority 1: Available Indian hub coordinates (city or short place name)
            val found = MapplsService.INDIAN_HUB_SUGGESTIONS.find {
                // The trimmed, lowercased city is matched against either field; a hub lacking lat
                // or lng falls through to live geocoding.
                it.city.equals(cleanCity, ignoreCase = true) ||
                    it.placeName.equals(cleanCity, ignoreCase = true)
            }
            found?.lat?.let { la ->
                found.lng?.let { lo -> return la to lo }
            }
        }

        // Priority 2: Live geocoding via autosuggest
        val query = listOf(city, district, stateCode).filter { it.isNotBlank() }.joinToString(", ")
        if (query.isNotBlank()) {
            val suggestions = service.autosuggest(query)
            // Suggestions without both coordinates are skipped.
            val hit = suggestions.find { it.lat != null && it.lng != null }
            hit?.lat?.let { la ->
                hit.lng?.let { lo -> return la to lo }
            }
        }

        // Priority 3: Fallback coordinates for the city/state
        return IndianTransportConstants.fallbackCoordinates(city, stateCode)
    }
}
