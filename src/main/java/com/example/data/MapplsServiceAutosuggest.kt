/*
 * Builds suggestions by computing local matches once, then trying remote sources in turn and
 * returning the first non-empty result merged with the local list; later sources run only when
 * earlier ones return nothing.
 */
package com.example.data

/**
 * Predicts locations for matching input. Uses Mappls Autosuggest first,
 * then OpenStreetMap Photon (India), then Nominatim, then the Android Geocoder,
 * before local fallback.
 */
internal class MapplsServiceAutosuggest(private val query: String, private val service: MapplsService) {
    suspend operator fun invoke(): List<PlaceSuggestion> {
        val trimmed = query.trim()
        // Trimmed queries shorter than two characters return empty before any lookup.
        if (trimmed.length < 2) return emptyList()

        val local = service.localIndianCitySuggestions(trimmed)

        if (service.hasConfiguredKey()) {
            val mapplsResults = service.fetchMapplsAutosuggest(trimmed)
            if (mapplsResults.isNotEmpty()) {
                // Mappls results are passed before the local list, while every other source is
                // passed after it.
                return service.mergeUniqueSuggestions(mapplsResults, local)
            }
        }

        val photon = service.searchWithPhotonIndia(trimmed)
        if (photon.isNotEmpty()) {
            return service.mergeUniqueSuggestions(local, photon)
        }

        val nominatim = service.searchWithNominatimIndia(trimmed)
        if (nominatim.isNotEmpty()) {
            return service.mergeUniqueSuggestions(local, nominatim)
        }

        val geocoder = service.searchWithAndroidGeocoder(trimmed)
        if (geocoder.isNotEmpty()) {
            return service.mergeUniqueSuggestions(local, geocoder)
        }

        return local
    }
}
