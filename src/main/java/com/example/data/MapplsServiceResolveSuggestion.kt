/*
 * Fills in coordinates for a suggestion that lacks them. With an eLoc and a configured key, the
 * detail URLs are tried in order with the resolved auth, and the first successful response
 * carrying both coordinates is returned; if none does, the city, district and state code are
 * geocoded through the service instead.
 */
package com.example.data

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

/**
 * Resolve coordinates for a suggestion, from its Mappls eLoc when possible.
 */
internal class MapplsServiceResolveSuggestion(
    private val suggestion: PlaceSuggestion,
    private val service: MapplsService
) {
    suspend operator fun invoke(): PlaceSuggestion {
        // Suggestions that already carry both coordinates are returned unchanged, with no network
        // call.
        if (suggestion.lat != null && suggestion.lng != null) return suggestion

        val eLoc = suggestion.eLoc.trim()
        if (eLoc.isNotEmpty() && service.hasConfiguredKey()) {
            val auth = service.resolveMapplsAuth()
            // A null auth skips every eLoc endpoint and goes straight to city geocoding.
            if (auth != null) {
                val token = auth.credential
                val detailUrls = listOf(
                    "https://explore.mappls.com/apis/O2O/entity/$eLoc?access_token=$token",
                    "https://search.mappls.com/search/places/eloc/json?eloc=$eLoc&access_token=$token",
                    "https://apis.mappls.com/advancedmaps/v1/$token/place_detail?place_id=$eLoc"
                )
                for (url in detailUrls) {
                    try {
                        val req = service.applyMapplsAuth(Request.Builder().url(url), auth)
                            .get().build()
                        service.client.newCall(req).execute().use { response ->
                            if (response.isSuccessful) {
                                val json = JSONObject(response.body?.string() ?: "")
                                // Each coordinate is read under its long key first, then its short
                                // key; if either is missing, the loop moves on to the next URL.
                                val lat = service.parseCoord(json, "latitude") ?: service.parseCoord(json, "lat")
                                val lng = service.parseCoord(json, "longitude") ?: service.parseCoord(json, "lng")
                                if (lat != null && lng != null) {
                                    return suggestion.copy(lat = lat, lng = lng)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception, including an empty or unparseable body, is logged and
                        // swallowed so the next URL is still tried.
                        Log.w("MapplsService", "Mappls eLoc resolve failed: ${e.message}")
                    }
                }
            }
        }

        val coords = service.geocodeCityState(suggestion.city, suggestion.district, suggestion.stateCode)
        return suggestion.copy(lat = coords.first, lng = coords.second)
    }
}
