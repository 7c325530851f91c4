/*
 * Turns typed place names and coordinates into Indian place suggestions, city/district/state
 * lookups and road distances in kilometres. Each public suspend entry point switches to
 * Dispatchers.IO and tries Mappls endpoints first when BuildConfig holds usable credentials. It
 * then falls back to the platform Geocoder, Nominatim and Photon; for distances it falls back to
 * OSRM and finally IndianTransportConstants.haversineRoadKm. resolveMapplsAuth either passes the
 * API key through as-is or exchanges a client id/secret pair for an OAuth token, which is cached
 * in two volatile fields and cleared on a 401. For queries of two or more characters, autosuggest
 * puts matches from the built-in hub list ahead of every remote result, removes duplicates and
 * caps the list at eight.
 */
package com.example.data

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.util.Log
import com.example.BuildConfig
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Indian logistics autosuggest using Mappls (MapmyIndia) APIs.
 *
 * 1. Primary: Mappls Atlas places search.
 * 2. Fallback: Mappls search autosuggest endpoint.
 * 3. Android Geocoder / Nominatim / Photon search when Mappls is not configured or empty.
 * 4. Built-in dataset of major Indian trade / logistics hubs.
 */
class MapplsService(private val context: Context) {

    /**
     * One client is shared by every lookup, and each call uses blocking execute(), so the internal
     * helpers must run off the main thread; the public suspend functions do this themselves. The 7
     * s connect and 9 s read timeouts apply to each attempt, so a chain of endpoints can wait
     * several times that in total.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(9, TimeUnit.SECONDS)
        .build()

    /**
     * Static data and helpers shared by every instance; the hub list is built once when the class
     * is loaded.
     */
    companion object {
        private const val TAG = "MapplsService"

        // Builds a hub entry whose placeName and city are the same string, with the full state
        // name only in the address. For example, hub("Hosur", "Krishnagiri", "TN", "Tamil Nadu",
        // ...) gives placeAddress "Hosur, Krishnagiri, Tamil Nadu" and stateCode "TN".
        private fun hub(
            city: String,
            district: String,
            state: String,
            stateFull: String,
            lat: Double,
            lng: Double
        ): PlaceSuggestion = PlaceSuggestion(
            placeName = city,
            placeAddress = "$city, $district, $stateFull",
            city = city,
            district = district,
            stateCode = state,
            lat = lat,
            lng = lng
        )

        // Offline list that localIndianCitySuggestions filters on every autosuggest call. Its
        // order matters: the ranking sort is stable, so entries with equal rank keep this order.
        // Every entry carries coordinates, so choosing one needs no further lookup.
        val INDIAN_HUB_SUGGESTIONS: List<PlaceSuggestion> = listOf(
            hub("Bengaluru", "Bengaluru Urban", "KA", "Karnataka", 12.9716, 77.5946),
            hub("Peenya Industrial Area", "Bengaluru Urban", "KA", "Karnataka", 13.0285, 77.5197),
            hub("Bommasandra", "Bengaluru Urban", "KA", "Karnataka", 12.8165, 77.6946),
            hub("Nelamangala", "Bengaluru Rural", "KA", "Karnataka", 13.0998, 77.3936),
            hub("Hoskote", "Bengaluru Rural", "KA", "Karnataka", 13.0707, 77.7982),
            hub("Mysuru", "Mysuru", "KA", "Karnataka", 12.2958, 76.6394),
            hub("Hubballi", "Dharwad", "KA", "Karnataka", 15.3647, 75.1240),
            hub("Mangaluru", "Dakshina Kannada", "KA", "Karnataka", 12.9141, 74.8560),
            hub("Belagavi", "Belagavi", "KA", "Karnataka", 15.8497, 74.4977),
            hub("Ballari", "Ballari", "KA", "Karnataka", 15.1394, 76.9214),
            hub("Davangere", "Davangere", "KA", "Karnataka", 14.4644, 75.9218),
            hub("Tumakuru", "Tumakuru", "KA", "Karnataka", 13.3379, 77.1173),
            hub("Kalaburagi", "Kalaburagi", "KA", "Karnataka", 17.3297, 76.8343),
            hub("Shivamogga", "Shivamogga", "KA", "Karnataka", 13.9299, 75.5681),
            hub("Kolar", "Kolar", "KA", "Karnataka", 13.1362, 78.1291),
            hub("Chennai", "Chennai", "TN", "Tamil Nadu", 13.0827, 80.2707),
            hub("Sriperumbudur", "Kancheepuram", "TN", "Tamil Nadu", 12.9675, 79.9419),
            hub("Oragadam", "Kancheepuram", "TN", "Tamil Nadu", 12.8231, 79.9476),
            hub("Hosur", "Krishnagiri", "TN", "Tamil Nadu", 12.7409, 77.8253),
            hub("Coimbatore", "Coimbatore", "TN", "Tamil Nadu", 11.0168, 76.9558),
            hub("Salem", "Salem", "TN", "Tamil Nadu", 11.6643, 78.1460),
            hub("Madurai", "Madurai", "TN", "Tamil Nadu", 9.9252, 78.1198),
            hub("Tiruchirappalli", "Tiruchirappalli", "TN", "Tamil Nadu", 10.7905, 78.7047),
            hub("Tiruppur", "Tiruppur", "TN", "Tamil Nadu", 11.1085, 77.3411),
            hub("Erode", "Erode", "TN", "Tamil Nadu", 11.3410, 77.7172),
            hub("Vellore", "Vellore", "TN", "Tamil Nadu", 12.9165, 79.1325),
            hub("Thoothukudi", "Thoothukudi", "TN", "Tamil Nadu", 8.7642, 78.1348),
            hub("Hyderabad", "Hyderabad", "TS", "Telangana", 17.3850, 78.4867),
            hub("Patancheru", "Sangareddy", "TS", "Telangana", 17.5326, 78.2642),
            hub("Warangal", "Warangal", "TS", "Telangana", 17.9689, 79.5941),
            hub("Nizamabad", "Nizamabad", "TS", "Telangana", 18.6725, 78.0941),
            hub("Vijayawada", "NTR", "AP", "Andhra Pradesh", 16.5062, 80.6480),
            hub("Visakhapatnam", "Visakhapatnam", "AP", "Andhra Pradesh", 17.6868, 83.2185),
            hub("Guntur", "Guntur", "AP", "Andhra Pradesh", 16.3067, 80.4365),
            hub("Tirupati", "Tirupati", "AP", "Andhra Pradesh", 13.6288, 79.4192),
            hub("Kurnool", "Kurnool", "AP", "Andhra Pradesh", 15.8281, 78.0373),
            hub("Nellore", "SPSR Nellore", "AP", "Andhra Pradesh", 14.4426, 79.9865),
            hub("Anantapur", "Anantapur", "AP", "Andhra Pradesh", 14.6819, 77.6006),
            hub("Kochi", "Ernakulam", "KL", "Kerala", 9.9312, 76.2673),
            hub("Thiruvananthapuram", "Thiruvananthapuram", "KL", "Kerala", 8.5241, 76.9366),
            hub("Kozhikode", "Kozhikode", "KL", "Kerala", 11.2588, 75.7804),
            hub("Thrissur", "Thrissur", "KL", "Kerala", 10.5276, 76.2144),
            hub("Palakkad", "Palakkad", "KL", "Kerala", 10.7867, 76.6548),
            hub("Mumbai", "Mumbai Suburban", "MH", "Maharashtra", 19.0760, 72.8777),
            hub("Bhiwandi", "Thane", "MH", "Maharashtra", 19.2813, 73.0483),
            hub("Panvel", "Raigad", "MH", "Maharashtra", 18.9894, 73.1175),
            hub("Taloja MIDC", "Raigad", "MH", "Maharashtra", 19.0642, 73.1225),
            hub("Navi Mumbai", "Thane", "MH", "Maharashtra", 19.0330, 73.0297),
            hub("Pune", "Pune", "MH", "Maharashtra", 18.5204, 73.8567),
            hub("Chakan", "Pune", "MH", "Maharashtra", 18.7606, 73.8636),
            hub("Nashik", "Nashik", "MH", "Maharashtra", 19.9975, 73.7898),
            hub("Nagpur", "Nagpur", "MH", "Maharashtra", 21.1458, 79.0882),
            hub("Chhatrapati Sambhajinagar", "Aurangabad", "MH", "Maharashtra", 19.8762, 75.3433),
            hub("Kolhapur", "Kolhapur", "MH", "Maharashtra", 16.7050, 74.2433),
            hub("Solapur", "Solapur", "MH", "Maharashtra", 17.6599, 75.9064),
            hub("Panaji", "North Goa", "GA", "Goa", 15.4909, 73.8278),
            hub("Margao", "South Goa", "GA", "Goa", 15.2832, 73.9862),
            hub("Ahmedabad", "Ahmedabad", "GJ", "Gujarat", 23.0225, 72.5714),
            hub("Sanand", "Ahmedabad", "GJ", "Gujarat", 22.9918, 72.3812),
            hub("Surat", "Surat", "GJ", "Gujarat", 21.1702, 72.8311),
            hub("Vadodara", "Vadodara", "GJ", "Gujarat", 22.3072, 73.1812),
            hub("Rajkot", "Rajkot", "GJ", "Gujarat", 22.3039, 70.8022),
            hub("Vapi", "Valsad", "GJ", "Gujarat", 20.3893, 72.9106),
            hub("Mundra", "Kachchh", "GJ", "Gujarat", 22.8394, 69.7250),
            hub("Kandla", "Kachchh", "GJ", "Gujarat", 23.0333, 70.2167),
            hub("Jamnagar", "Jamnagar", "GJ", "Gujarat", 22.4707, 70.0577),
            hub("Morbi", "Morbi", "GJ", "Gujarat", 22.8173, 70.8377),
            hub("Jaipur", "Jaipur", "RJ", "Rajasthan", 26.9124, 75.7873),
            hub("Jodhpur", "Jodhpur", "RJ", "Rajasthan", 26.2389, 73.0243),
            hub("Udaipur", "Udaipur", "RJ", "Rajasthan", 24.5854, 73.7125),
            hub("Kota", "Kota", "RJ", "Rajasthan", 25.2138, 75.8648),
            hub("Neemrana", "Alwar", "RJ", "Rajasthan", 27.9888, 76.3849),
            hub("Bhiwadi", "Alwar", "RJ", "Rajasthan", 28.2096, 76.8599),
            hub("New Delhi", "Central Delhi", "DL", "Delhi", 28.6139, 77.2090),
            hub("Delhi", "North West Delhi", "DL", "Delhi", 28.7041, 77.1025),
            hub("Gurugram", "Gurugram", "HR", "Haryana", 28.4595, 77.0266),
            hub("Manesar", "Gurugram", "HR", "Haryana", 28.3547, 76.9390),
            hub("Faridabad", "Faridabad", "HR", "Haryana", 28.4089, 77.3178),
            hub("Panipat", "Panipat", "HR", "Haryana", 29.3909, 76.9635),
            hub("Ambala", "Ambala", "HR", "Haryana", 30.3782, 76.7767),
            hub("Noida", "Gautam Buddha Nagar", "UP", "Uttar Pradesh", 28.5355, 77.3910),
            hub("Ghaziabad", "Ghaziabad", "UP", "Uttar Pradesh", 28.6692, 77.4538),
            hub("Lucknow", "Lucknow", "UP", "Uttar Pradesh", 26.8467, 80.9462),
            hub("Kanpur", "Kanpur Nagar", "UP", "Uttar Pradesh", 26.4499, 80.3319),
            hub("Agra", "Agra", "UP", "Uttar Pradesh", 27.1767, 78.0081),
            hub("Varanasi", "Varanasi", "UP", "Uttar Pradesh", 25.3176, 82.9739),
            hub("Prayagraj", "Prayagraj", "UP", "Uttar Pradesh", 25.4358, 81.8463),
            hub("Meerut", "Meerut", "UP", "Uttar Pradesh", 28.9845, 77.7064),
            hub("Ludhiana", "Ludhiana", "PB", "Punjab", 30.9010, 75.8573),
            hub("Amritsar", "Amritsar", "PB", "Punjab", 31.6340, 74.8723),
            hub("Jalandhar", "Jalandhar", "PB", "Punjab", 31.3260, 75.5762),
            hub("Chandigarh", "Chandigarh", "CH", "Chandigarh", 30.7333, 76.7794),
            hub("Indore", "Indore", "MP", "Madhya Pradesh", 22.7196, 75.8577),
            hub("Pithampur", "Dhar", "MP", "Madhya Pradesh", 22.6122, 75.6761),
            hub("Bhopal", "Bhopal", "MP", "Madhya Pradesh", 23.2599, 77.4126),
            hub("Jabalpur", "Jabalpur", "MP", "Madhya Pradesh", 23.1815, 79.9864),
            hub("Gwalior", "Gwalior", "MP", "Madhya Pradesh", 26.2183, 78.1828),
            hub("Raipur", "Raipur", "CG", "Chhattisgarh", 21.2514, 81.6296),
            hub("Bilaspur", "Bilaspur", "CG", "Chhattisgarh", 22.0797, 82.1409),
            hub("Kolkata", "Kolkata", "WB", "West Bengal", 22.5726, 88.3639),
            hub("Dankuni", "Hooghly", "WB", "West Bengal", 22.6776, 88.2932),
            hub("Siliguri", "Darjeeling", "WB", "West Bengal", 26.7271, 88.3953),
            hub("Durgapur", "Paschim Bardhaman", "WB", "West Bengal", 23.5204, 87.3119),
            hub("Haldia", "Purba Medinipur", "WB", "West Bengal", 22.0667, 88.0698),
            hub("Bhubaneswar", "Khordha", "OD", "Odisha", 20.2961, 85.8245),
            hub("Cuttack", "Cuttack", "OD", "Odisha", 20.4625, 85.8830),
            hub("Rourkela", "Sundargarh", "OD", "Odisha", 22.2604, 84.8536),
            hub("Paradip", "Jagatsinghpur", "OD", "Odisha", 20.3166, 86.6114),
            hub("Patna", "Patna", "BR", "Bihar", 25.5941, 85.1376),
            hub("Muzaffarpur", "Muzaffarpur", "BR", "Bihar", 26.1197, 85.3910),
            hub("Ranchi", "Ranchi", "JH", "Jharkhand", 23.3441, 85.3096),
            hub("Jamshedpur", "East Singhbhum", "JH", "Jharkhand", 22.8046, 86.2029),
            hub("Dhanbad", "Dhanbad", "JH", "Jharkhand", 23.7957, 86.4304),
            hub("Guwahati", "Kamrup Metropolitan", "AS", "Assam", 26.1445, 91.7362),
            hub("Silchar", "Cachar", "AS", "Assam", 24.8333, 92.7789),
            hub("Dehradun", "Dehradun", "UK", "Uttarakhand", 30.3165, 78.0322),
            hub("Haridwar", "Haridwar", "UK", "Uttarakhand", 29.9457, 78.1642),
            hub("Jammu", "Jammu", "JK", "Jammu & Kashmir", 32.7266, 74.8570),
            hub("Srinagar", "Srinagar", "JK", "Jammu & Kashmir", 34.0837, 74.7973),
            hub("Shimla", "Shimla", "HP", "Himachal Pradesh", 31.1048, 77.1734),
            hub("Baddi", "Solan", "HP", "Himachal Pradesh", 30.9578, 76.7914),
            hub("Puducherry", "Puducherry", "PY", "Puducherry", 11.9416, 79.8083)
        )
    }

    /**
     * Gates every Mappls branch in this class. It returns true for a usable API key or for a
     * complete client id and secret pair. A value is unusable when it is empty after trimming or
     * starts with "YOUR_". A true result does not guarantee that resolveMapplsAuth succeeds,
     * because the OAuth exchange can still fail and return null.
     */
    fun hasConfiguredKey(): Boolean {
        val key = apiKey
        val hasApiKey = key.isNotEmpty() && !key.startsWith("YOUR_")
        // Placeholder credentials; replace with real Mappls keys.
        val clientId = BuildConfig.MAPPLS_CLIENT_ID.trim()
        val clientSecret = BuildConfig.MAPPLS_CLIENT_SECRET.trim()
        // Both halves are required; a client id without a secret does not count as configured.
        val hasClientPair = clientId.isNotEmpty() && !clientId.startsWith("YOUR_") &&
            clientSecret.isNotEmpty() && !clientSecret.startsWith("YOUR_")
        return hasApiKey || hasClientPair
    }

    /**
     * Re-read and trimmed on every access rather than stored.
     */
    val apiKey: String get() = BuildConfig.MAPPLS_API_KEY.trim()

    /**
     * credential holds either the raw API key or an OAuth access token. isOAuthBearer tells
     * applyMapplsAuth whether to send it as a Bearer header.
     */
    internal data class MapplsAuth(val credential: String, val isOAuthBearer: Boolean)

    @Volatile
    private var cachedOAuthToken: String? = null

    /**
     * Wall-clock expiry in milliseconds. It is not reset when a 401 clears the token, because a
     * null token alone forces a new exchange.
     */
    @Volatile
    private var cachedOAuthExpiryMillis: Long = 0L

    /**
     * Only bearer credentials add a header; a plain key leaves the builder unchanged. Every caller
     * therefore also embeds auth.credential in its URLs.
     */
    internal fun applyMapplsAuth(builder: Request.Builder, auth: MapplsAuth): Request.Builder {
        if (auth.isOAuthBearer) {
            builder.header("Authorization", "Bearer ${auth.credential}")
        }
        return builder
    }

    /** Mappls OAuth2 client credentials or session API key. */
    internal fun resolveMapplsAuth(): MapplsAuth? {
        // Each raw value passes the same "usable" test as hasConfiguredKey, turning unusable
        // values into null.
        val rawClientId = BuildConfig.MAPPLS_CLIENT_ID.trim().takeIf { it.isNotEmpty() && !it.startsWith("YOUR_") }
        val rawClientSecret = BuildConfig.MAPPLS_CLIENT_SECRET.trim().takeIf { it.isNotEmpty() && !it.startsWith("YOUR_") }
        val rawKey = apiKey.takeIf { it.isNotEmpty() && !it.startsWith("YOUR_") }

        // An explicit id and secret take priority. Otherwise an API key containing a colon is
        // split at its first colon into id and secret. For example, "abc:def" gives ("abc", "def")
        // and "a:b:c" gives ("a", "b:c") because of limit = 2. "abc:" has a blank half, so it
        // yields null and the whole string is later used as a plain key.
        val oauthPair: Pair<String, String>? = when {
            rawClientId != null && rawClientSecret != null -> rawClientId to rawClientSecret
            rawKey != null && rawKey.contains(":") -> {
                val parts = rawKey.split(":", limit = 2)
                if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
                    parts[0].trim() to parts[1].trim()
                } else {
                    null
                }
            }
            else -> null
        }

        // With no OAuth pair the usable key is sent as a non-bearer credential; if there is no key
        // either, the result is null and callers skip Mappls.
        if (oauthPair == null) {
            return rawKey?.let { MapplsAuth(it, isOAuthBearer = false) }
        }

        val now = System.currentTimeMillis()
        val cached = cachedOAuthToken
        // A cached token is reused until 60 s before it expires. For example, a token fetched at
        // time T with expires_in 3600 is reused until T + 3540 s.
        if (cached != null && now < cachedOAuthExpiryMillis - 60_000) {
            return MapplsAuth(cached, isOAuthBearer = true)
        }

        // Blocking form POST using the client_credentials grant. A non-2xx status, a malformed
        // body or a network failure is logged and yields null rather than throwing.
        return try {
            val form = FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("client_id", oauthPair.first)
                .add("client_secret", oauthPair.second)
                .build()
            val req = Request.Builder()
                .url("https://outpost.mappls.com/api/security/oauth/token")
                .post(form)
                .build()
            client.newCall(req).execute().use { response ->
                if (response.isSuccessful) {
                    val json = JSONObject(response.body?.string().orEmpty())
                    val token = json.optString("access_token").trim()
                    // A missing expires_in defaults to 3600 s and any value is raised to at least
                    // 300 s. The 60 s reuse margin therefore always leaves at least 240 s of
                    // caching.
                    val expiresIn = json.optLong("expires_in", 3600L).coerceAtLeast(300L)
                    // An empty access_token returns null and leaves the existing cache fields
                    // untouched.
                    if (token.isNotEmpty()) {
                        cachedOAuthToken = token
                        cachedOAuthExpiryMillis = System.currentTimeMillis() + expiresIn * 1000L
                        MapplsAuth(token, isOAuthBearer = true)
                    } else {
                        null
                    }
                } else {
                    Log.w(TAG, "Mappls OAuth token HTTP ${response.code}")
                    null
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Mappls OAuth exchange failed: ${e.message}")
            null
        }
    }

    /**
     * Results are built as hub matches first, then remote matches. Both are merged through
     * mergeUniqueSuggestions, which removes duplicates and keeps at most eight. Before merging,
     * the remote fallback results are also deduplicated on lowercase placeName plus stateCode.
     */
    suspend fun autosuggest(query: String): List<PlaceSuggestion> = withContext(Dispatchers.IO) {
        val trimmed = query.trim()
        // A query such as " a " trims to one character and returns an empty list without any
        // network call.
        if (trimmed.length < 2) return@withContext emptyList()

        val localMatches = localIndianCitySuggestions(trimmed)

        // With credentials, Mappls results replace the three fallback sources entirely. The
        // fallbacks run only when Mappls returns nothing, including when auth resolution fails.
        val remoteMatches = when {
            hasConfiguredKey() -> {
                val mappls = fetchMapplsAutosuggest(trimmed)
                if (mappls.isNotEmpty()) {
                    mergeUniqueSuggestions(localMatches, mappls)
                } else {
                    // Here the three fallbacks run one after another, so their timeouts add up.
                    // They run after the Mappls attempts have already finished.
                    mergeUniqueSuggestions(
                        localMatches,
                        listOf(
                            searchWithAndroidGeocoder(trimmed),
                            searchWithNominatimIndia(trimmed),
                            searchWithPhotonIndia(trimmed)
                        ).flatten().distinctBy { "${it.placeName.lowercase(Locale.ROOT)}|${it.stateCode}" }
                    )
                }
            }
            else -> coroutineScope {
                // Without credentials the three sources run concurrently. Each one catches its own
                // exceptions and returns an empty list, so one failing source cannot cancel the
                // others. Awaiting them in this order fixes the precedence: Geocoder, then
                // Nominatim, then Photon.
                val android = async { searchWithAndroidGeocoder(trimmed) }
                val nominatim = async { searchWithNominatimIndia(trimmed) }
                val photon = async { searchWithPhotonIndia(trimmed) }
                val androidResults = android.await()
                val nominatimResults = nominatim.await()
                val photonResults = photon.await()
                mergeUniqueSuggestions(
                    localMatches,
                    listOf(androidResults, nominatimResults, photonResults)
                        .flatten()
                        .distinctBy { "${it.placeName.lowercase(Locale.ROOT)}|${it.stateCode}" }
                )
            }
        }
        // This is the value of the whole when expression, returned from withContext.
        remoteMatches
    }

    /** Resolve coordinates / addresses for a suggestion (Mappls search fallback). */
    suspend fun resolveSuggestion(suggestion: PlaceSuggestion): PlaceSuggestion = withContext(Dispatchers.IO) {
        // A suggestion that already has coordinates is returned unchanged without any lookup.
        if (suggestion.hasCoordinates) return@withContext suggestion
        // Look the place up again through Mappls search for coordinates
        if (hasConfiguredKey()) {
            // Searches Mappls for "placeName city" and takes the first hit that has both
            // coordinates. copy keeps every other field of the original suggestion and replaces
            // only lat, lng and eLoc.
            val first = fetchMapplsAutosuggest("${suggestion.placeName} ${suggestion.city}")
                .firstOrNull { it.lat != null && it.lng != null }
            if (first != null) {
                return@withContext suggestion.copy(
                    lat = first.lat,
                    lng = first.lng,
                    eLoc = first.eLoc
                )
            }
        }
        // When Mappls is unconfigured or finds nothing usable, resolution is delegated to
        // MapplsServiceResolveSuggestion, constructed with this service and invoked.
        MapplsServiceResolveSuggestion(suggestion, this@MapplsService)()
    }

    /**
     * Tries the two Mappls endpoints in order and returns the first non-empty parsed list. An
     * endpoint that fails, errors or yields nothing moves the loop on; if both fail, the result is
     * an empty list.
     */
    internal fun fetchMapplsAutosuggest(trimmed: String): List<PlaceSuggestion> {
        val auth = resolveMapplsAuth() ?: return emptyList()
        val token = auth.credential
        // The query is cut to 45 characters before encoding. This also applies to the "city, district,
        // state" strings built by geocodeCityState.
        val encoded = URLEncoder.encode(trimmed.take(45), "UTF-8")
        // Both URLs carry the credential as an access_token query parameter; for bearer auth it is
        // sent in the header as well.
        val endpoints = listOf(
            "https://atlas.mappls.com/api/places/search/json?query=$encoded&region=IND&location=20.5937,78.9629&tokenizeAddress=true&access_token=$token",
            "https://search.mappls.com/search/places/autosuggest/json?access_token=$token&query=$encoded&region=IND&location=20.5937,78.9629&tokenizeAddress=true"
        )

        for (url in endpoints) {
            try {
                val req = applyMapplsAuth(Request.Builder().url(url), auth).get().build()
                client.newCall(req).execute().use { response ->
                    if (!response.isSuccessful) {
                        // Query string carries the access token, so only the endpoint path is logged
                        Log.w(TAG, "Mappls autosuggest HTTP ${response.code} for ${url.substringBefore('?')}")
                        // A 401 on a bearer token clears the cache so the next call re-exchanges
                        // credentials. The second endpoint in this loop still uses the same auth
                        // object.
                        if (response.code == 401 && auth.isOAuthBearer) {
                            cachedOAuthToken = null
                        }
                        return@use
                    }
                    val body = response.body?.string().orEmpty()
                    val json = JSONObject(body)
                    // A response without suggestedLocations ends this endpoint's block via
                    // return@use and the loop tries the next URL.
                    val arr = json.optJSONArray("suggestedLocations") ?: return@use
                    val results = ArrayList<PlaceSuggestion>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i) ?: continue
                        val placeName = obj.optString("placeName").trim()
                        val placeAddress = obj.optString("placeAddress").trim()
                        val tokens = obj.optJSONObject("addressTokens")
                        val addrParts = placeAddress.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                        // optString returns "" for absent keys, so the takeIf checks move down the
                        // chain: city, locality, subDistrict, then district tokens. Only when all
                        // are blank is the city inferred from the address text.
                        val city = tokens?.optString("city")?.takeIf { it.isNotBlank() }
                            ?: tokens?.optString("locality")?.takeIf { it.isNotBlank() }
                            ?: tokens?.optString("subDistrict")?.takeIf { it.isNotBlank() }
                            ?: tokens?.optString("district")?.takeIf { it.isNotBlank() }
                            ?: inferCityFromAddress(placeName, addrParts)
                        // District prefers the district token, then subDistrict. Otherwise it
                        // reuses the city, so it is never blank when the city is not.
                        val district = tokens?.optString("district")?.takeIf { it.isNotBlank() }
                            ?: tokens?.optString("subDistrict")?.takeIf { it.isNotBlank() }
                            ?: city
                        val stateRaw = tokens?.optString("state").orEmpty()
                        val fromToken = IndianTransportConstants.toStateCode(stateRaw)
                        // The token's state is accepted only as a two-character code listed in
                        // ALL_STATE_NAMES. Otherwise the address is scanned from the end, and if
                        // that finds nothing the code defaults to "KA".
                        val stateCode = fromToken
                            .takeIf { it.length == 2 && IndianTransportConstants.ALL_STATE_NAMES.containsKey(it) }
                            ?: inferStateFromAddress(placeAddress).ifBlank { "KA" }
                        // Coordinates are read under either key spelling; parseCoord returns null
                        // for missing values and for zero.
                        val lat = parseCoord(obj, "latitude") ?: parseCoord(obj, "lat")
                        val lng = parseCoord(obj, "longitude") ?: parseCoord(obj, "lng")
                        // eLoc falls back to mapplsPin and may end up empty.
                        val eLoc = obj.optString("eLoc").trim().ifBlank { obj.optString("mapplsPin").trim() }
                        // Entries with a blank placeName are dropped but do not stop the loop.
                        if (placeName.isNotEmpty()) {
                            results.add(
                                PlaceSuggestion(
                                    placeName = placeName,
                                    placeAddress = placeAddress,
                                    city = city,
                                    district = district,
                                    stateCode = stateCode,
                                    lat = lat,
                                    lng = lng,
                                    eLoc = eLoc
                                )
                            )
                        }
                    }
                    // use is inline, so this return exits fetchMapplsAutosuggest directly. An
                    // empty list instead falls through to the next endpoint.
                    if (results.isNotEmpty()) return results
                }
            } catch (e: Exception) {
                // Network and JSON parse failures are logged and the loop continues with the next
                // endpoint.
                Log.w(TAG, "Mappls autosuggest error: ${e.message}")
            }
        }
        return emptyList()
    }

    /**
     * Queries Photon with a fixed location bias and keeps at most eight Indian results. Any
     * failure returns an empty list.
     */
    internal fun searchWithPhotonIndia(query: String): List<PlaceSuggestion> {
        return try {
            val encoded = URLEncoder.encode(query, "UTF-8")
            val url = "https://photon.komoot.io/api/?q=$encoded&lat=20.5937&lon=78.9629&limit=10&lang=en"
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "CargoAppAndroid/5.0")
                .get()
                .build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                // An unsuccessful status or a missing features array returns an empty list
                // straight from the function.
                val features = JSONObject(response.body?.string().orEmpty()).optJSONArray("features") ?: return emptyList()
                val results = ArrayList<PlaceSuggestion>()
                for (i in 0 until features.length()) {
                    val feature = features.optJSONObject(i) ?: continue
                    val props = feature.optJSONObject("properties") ?: continue
                    val geom = feature.optJSONObject("geometry") ?: continue
                    val coords = geom.optJSONArray("coordinates") ?: continue
                    if (coords.length() < 2) continue
                    // GeoJSON coordinates are ordered [longitude, latitude], so index 0 is lng.
                    // Missing entries become NaN and the feature is skipped.
                    val lng = coords.optDouble(0, Double.NaN)
                    val lat = coords.optDouble(1, Double.NaN)
                    if (lat.isNaN() || lng.isNaN()) continue

                    // A feature is dropped if it has a country code other than "IN" or lies
                    // outside the box of latitude 6.0–37.5 and longitude 68.0–97.5. A missing
                    // country code is allowed. For example, lat 40.0 fails the box check even with
                    // countrycode "IN".
                    val countryCode = props.optString("countrycode").uppercase()
                    val inBounds = lat in 6.0..37.5 && lng in 68.0..97.5
                    if (countryCode.isNotBlank() && countryCode != "IN") continue
                    if (!inBounds) continue

                    val name = props.optString("name").trim()
                    // City falls back through town, village and finally the feature name.
                    val city = props.optString("city").trim()
                        .ifBlank { props.optString("town").trim() }
                        .ifBlank { props.optString("village").trim() }
                        .ifBlank { name }
                    val district = props.optString("county").trim()
                        .ifBlank { props.optString("district").trim() }
                        .ifBlank { city }
                    val stateName = props.optString("state").trim()
                    val stateCode = IndianTransportConstants.toStateCode(stateName)
                    // A feature is kept only if it has a city and its state name converts to a
                    // two-character code.
                    if (city.isBlank() || stateCode.length != 2) continue

                    // Parts are joined after removing case-insensitive duplicates. For example,
                    // name "Pune", district "Pune" and state "Maharashtra" give "Pune,
                    // Maharashtra".
                    val displayAddress = listOf(name.ifBlank { city }, district, stateName.ifBlank { IndianTransportConstants.stateFullName(stateCode) })
                        .distinctBy { it.lowercase() }
                        .joinToString(", ")

                    results.add(
                        PlaceSuggestion(
                            placeName = name.ifBlank { city },
                            placeAddress = displayAddress,
                            city = city,
                            district = district,
                            stateCode = stateCode,
                            lat = lat,
                            lng = lng
                        )
                    )
                }
                // Duplicates on lowercase name plus state are removed, keeping the first; at most
                // eight results are returned.
                results.distinctBy { "${it.placeName.lowercase()}|${it.stateCode}" }.take(8)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Photon India search error: ${e.message}")
            emptyList()
        }
    }

    /**
     * Nominatim search limited to India by the countrycodes parameter, returning at most eight
     * results. Entries without parseable lat/lon or without an address object are skipped.
     */
    internal fun searchWithNominatimIndia(query: String): List<PlaceSuggestion> {
        return try {
            val encoded = URLEncoder.encode(query, "UTF-8")
            val url = "https://nominatim.openstreetmap.org/search?q=$encoded&countrycodes=in&format=jsonv2&addressdetails=1&limit=8"
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "CargoAppAndroid/5.0 (support@cargoapp.example)")
                .get()
                .build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                // The body must be a JSON array; anything else throws and is caught below,
                // returning an empty list.
                val arr = JSONArray(response.body?.string().orEmpty())
                val results = ArrayList<PlaceSuggestion>()
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val lat = obj.optString("lat").toDoubleOrNull() ?: continue
                    val lng = obj.optString("lon").toDoubleOrNull() ?: continue
                    val addr = obj.optJSONObject("address") ?: continue
                    val name = obj.optString("name").trim()
                    // This chain also tries suburb before falling back to the result's name.
                    val city = addr.optString("city").trim()
                        .ifBlank { addr.optString("town").trim() }
                        .ifBlank { addr.optString("village").trim() }
                        .ifBlank { addr.optString("suburb").trim() }
                        .ifBlank { name }
                    // District falls back from state_district to county, then to the city.
                    val district = addr.optString("state_district").trim()
                        .ifBlank { addr.optString("county").trim() }
                        .ifBlank { city }
                    val stateName = addr.optString("state").trim()
                    val stateCode = IndianTransportConstants.toStateCode(stateName)
                    if (city.isBlank() || stateCode.length != 2) continue
                    // The placeAddress is Nominatim's display_name verbatim and can be empty.
                    val displayName = obj.optString("display_name").trim()
                    results.add(
                        PlaceSuggestion(
                            placeName = name.ifBlank { city },
                            placeAddress = displayName,
                            city = city,
                            district = district,
                            stateCode = stateCode,
                            lat = lat,
                            lng = lng
                        )
                    )
                }
                // Duplicates on lowercase name plus state are removed and the list is capped at
                // eight.
                results.distinctBy { "${it.placeName.lowercase()}|${it.stateCode}" }.take(8)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Nominatim India search error: ${e.message}")
            emptyList()
        }
    }

    /**
     * Forward geocoding through the platform Geocoder, asking for at most five addresses. It
     * returns an empty list when no backend is present, on timeout or on any exception.
     */
    internal fun searchWithAndroidGeocoder(query: String): List<PlaceSuggestion> {
        return try {
            if (!Geocoder.isPresent()) return emptyList()
            val geocoder = Geocoder(context, Locale("en", "IN"))
            // ", India" is appended unless the query already mentions india in any case. For
            // example, "Hosur" becomes "Hosur, India" while "Hosur india" is sent unchanged.
            val q = if (query.lowercase().contains("india")) query else "$query, India"

            @Suppress("DEPRECATION")
            val rawResults: List<Address> = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                var list: List<Address>? = null
                val latch = java.util.concurrent.CountDownLatch(1)
                geocoder.getFromLocationName(q, 5) { results ->
                    list = results
                    latch.countDown()
                }
                latch.await(3, java.util.concurrent.TimeUnit.SECONDS)
                list ?: emptyList()
            } else {
                // Before API 33 the synchronous call is used; it may return null, which is mapped
                // to an empty list.
                geocoder.getFromLocationName(q, 5) ?: emptyList()
            }

            rawResults.mapNotNull { addr: Address ->
                val stateRaw = addr.adminArea.orEmpty()
                val stateCode = IndianTransportConstants.toStateCode(stateRaw)
                // City falls back from locality to subAdminArea to featureName. An address with
                // none of these is dropped.
                val city = addr.locality ?: addr.subAdminArea ?: addr.featureName ?: return@mapNotNull null
                val district = addr.subAdminArea ?: city
                // All address lines are joined with commas. When there are none, a "city,
                // district, stateCode" string is used instead.
                val line = (0..addr.maxAddressLineIndex).mapNotNull { idx -> addr.getAddressLine(idx) }.joinToString(", ")
                PlaceSuggestion(
                    placeName = city,
                    placeAddress = line.ifBlank { "$city, $district, $stateCode" },
                    city = city,
                    district = district,
                    stateCode = stateCode.ifBlank { "KA" },
                    lat = addr.latitude,
                    lng = addr.longitude
                )
            }.distinctBy { "${it.city}-${it.stateCode}" }
        } catch (e: Exception) {
            Log.w(TAG, "Android Geocoder search error: ${e.message}")
            emptyList()
        }
    }

    /**
     * Tries two Mappls reverse-geocode URLs; the first puts the credential in the URL path. The
     * first response whose first result has a city and a non-blank state code wins. Otherwise the
     * lookup falls back to the Geocoder and then Nominatim, so it returns null only when every
     * source fails.
     */
    suspend fun reverseGeocode(lat: Double, lng: Double): ReverseGeocodeResult? = withContext(Dispatchers.IO) {
        if (hasConfiguredKey()) {
            val auth = resolveMapplsAuth()
            if (auth != null) {
                val urls = listOf(
                    "https://apis.mappls.com/advancedmaps/v1/${auth.credential}/rev_geocode?lat=$lat&lng=$lng",
                    "https://search.mappls.com/search/address/rev-geocode?access_token=${auth.credential}&lat=$lat&lng=$lng&region=IND"
                )
                for (url in urls) {
                    try {
                        val req = applyMapplsAuth(Request.Builder().url(url), auth).get().build()
                        client.newCall(req).execute().use { response ->
                            if (!response.isSuccessful) return@use
                            val json = JSONObject(response.body?.string().orEmpty())
                            val results = json.optJSONArray("results") ?: return@use
                            val first = results.optJSONObject(0) ?: return@use
                            // City falls back through locality, subDistrict and district; values
                            // are not trimmed here.
                            val city = first.optString("city").ifBlank {
                                first.optString("locality").ifBlank {
                                    first.optString("subDistrict").ifBlank { first.optString("district") }
                                }
                            }
                            val district = first.optString("district").ifBlank { city }
                            val stateRaw = first.optString("state")
                            val stateCode = IndianTransportConstants.toStateCode(stateRaw)
                            // Any non-blank code is accepted here, whereas the Nominatim paths
                            // require exactly two characters.
                            if (city.isNotBlank() && stateCode.isNotBlank()) {
                                // The result echoes the caller's coordinates rather than any
                                // coordinates from the response.
                                return@withContext ReverseGeocodeResult(
                                    city = city,
                                    district = district,
                                    stateCode = stateCode,
                                    lat = lat,
                                    lng = lng
                                )
                            }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Mappls rev-geocode error: ${e.message}")
                    }
                }
            }
        }
        // Fallback
        return@withContext reverseGeocodeWithAndroid(lat, lng) ?: reverseGeocodeWithNominatim(lat, lng)
    }

    /**
     * Nominatim reverse lookup. It returns null on a failed status, a missing address, a blank
     * city or a state that does not convert to a two-character code.
     */
    private fun reverseGeocodeWithNominatim(lat: Double, lng: Double): ReverseGeocodeResult? {
        return try {
            val url = "https://nominatim.openstreetmap.org/reverse?lat=$lat&lon=$lng&format=jsonv2&addressdetails=1"
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "CargoAppAndroid/5.0 (support@cargoapp.example)")
                .get()
                .build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) return null
                val addr = JSONObject(response.body?.string().orEmpty()).optJSONObject("address") ?: return null
                // Unlike forward search, the city chain ends with state_district instead of a
                // name.
                val city = addr.optString("city").trim()
                    .ifBlank { addr.optString("town").trim() }
                    .ifBlank { addr.optString("village").trim() }
                    .ifBlank { addr.optString("state_district").trim() }
                val district = addr.optString("state_district").trim()
                    .ifBlank { addr.optString("county").trim() }
                    .ifBlank { city }
                val stateRaw = addr.optString("state")
                val stateCode = IndianTransportConstants.toStateCode(stateRaw)
                if (city.isBlank() || stateCode.length != 2) return null
                ReverseGeocodeResult(city, district, stateCode, lat, lng)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Nominatim rev-geocode error: ${e.message}")
            null
        }
    }

    /**
     * Reverse lookup through the platform Geocoder for a single address. On API 33 and later it
     * waits up to 4 s for the callback.
     */
    private fun reverseGeocodeWithAndroid(lat: Double, lng: Double): ReverseGeocodeResult? {
        return try {
            if (!Geocoder.isPresent()) return null
            val geocoder = Geocoder(context, Locale("en", "IN"))
            
            @Suppress("DEPRECATION")
            val addresses = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                var list: List<Address>? = null
                val latch = java.util.concurrent.CountDownLatch(1)
                geocoder.getFromLocation(lat, lng, 1) { results ->
                    list = results
                    latch.countDown()
                }
                latch.await(4, java.util.concurrent.TimeUnit.SECONDS)
                list
            } else {
                geocoder.getFromLocation(lat, lng, 1)
            }
            
            // No Geocoder, no result, or a timeout on API 33+ all return null, which lets
            // reverseGeocode try Nominatim.
            val addr = addresses?.firstOrNull() ?: return null
            
            // City ends in the literal "Unknown" instead of failing, so any address the Geocoder
            // returns is accepted. Because this runs before Nominatim in reverseGeocode, such a
            // result also stops the Nominatim fallback.
            val city = addr.locality ?: addr.subAdminArea ?: addr.adminArea ?: "Unknown"
            val district = addr.subAdminArea ?: city
            val stateRaw = addr.adminArea.orEmpty()
            val stateCode = IndianTransportConstants.toStateCode(stateRaw)
            // A state that cannot be converted defaults to "KA".
            ReverseGeocodeResult(city, district, stateCode.ifBlank { "KA" }, lat, lng)
        } catch (e: Exception) {
            Log.w(TAG, "Android Geocoder error: ${e.message}")
            null
        }
    }

    /** Resolve coordinates for a selected city/state. */
    suspend fun geocodeCityState(city: String, district: String, stateCode: String): Pair<Double, Double> =
        MapplsServiceGeocodeCityState(city, district, stateCode, this)()

    /** Road km between two "City, ST" places. */
    suspend fun getRouteDistanceKm(from: String, to: String): Int? {
        // Each input is split at its last comma: "Hosur, TN" gives city "Hosur" and state "TN". A
        // string with no comma is used whole as the city with an empty state. District is always
        // passed as empty.
        val fromRes = geocodeCityState(from.substringBeforeLast(',').trim(), "", from.substringAfterLast(',', "").trim())
        val toRes = geocodeCityState(to.substringBeforeLast(',').trim(), "", to.substringAfterLast(',', "").trim())
        // takeIf maps a non-positive distance to null. Mappls and OSRM values are clamped to at
        // least 1, so only the final fallback's value can produce null.
        return computeDrivingKm(fromRes.first, fromRes.second, toRes.first, toRes.second).takeIf { it > 0 }
    }

    /**
     * Road distance: Mappls distance matrix → OSRM fallback → Haversine.
     */
    suspend fun computeDrivingKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Int =
        withContext(Dispatchers.IO) {
        // Mappls is tried only when configured and auth resolves; any failure falls through to
        // OSRM.
        if (hasConfiguredKey()) {
            val auth = resolveMapplsAuth()
            if (auth != null) {
                // Coordinates are sent as longitude,latitude pairs. The three URLs send the
                // credential by header only, in the path, and in the query string respectively.
                val endpoints = listOf(
                    "https://route.mappls.com/route/dm/distance_matrix/driving/$lng1,$lat1;$lng2,$lat2",
                    "https://apis.mappls.com/advancedmaps/v1/${auth.credential}/distance_matrix/driving/$lng1,$lat1;$lng2,$lat2",
                    "https://route.mappls.com/route/dm/distance_matrix/driving/$lng1,$lat1;$lng2,$lat2?access_token=${auth.credential}"
                )
                for (url in endpoints) {
                    try {
                        val req = applyMapplsAuth(Request.Builder().url(url), auth).get().build()
                        client.newCall(req).execute().use { response ->
                            if (!response.isSuccessful) {
                                if (response.code == 401 && auth.isOAuthBearer) {
                                    cachedOAuthToken = null
                                }
                                return@use
                            }
                            val json = JSONObject(response.body?.string().orEmpty())
                            // Reads row 0, column 1 of the distance matrix, meaning the distance
                            // from the first point to the second. Any missing level yields -1.0.
                            val distances = json.optJSONObject("results")?.optJSONArray("distances")
                                ?.optJSONArray(0)
                                ?.optDouble(1, -1.0) ?: -1.0
                            if (distances > 0) {
                                // Metres are converted to whole kilometres and clamped to
                                // 1–10,000. For example, 12,345.6 m becomes 12 km, while 400 m
                                // rounds to 0 and is raised to 1.
                                return@withContext (distances / 1000.0).roundToInt().coerceIn(1, 10_000)
                            }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Mappls distance matrix error: ${e.message}")
                    }
                }
            }
        }
        // OSRM public fallback (no key) — still road network
        try {
            // OSRM takes the same lng,lat order and needs no key. overview=false requests the
            // distance without route geometry.
            val url = "https://router.project-osrm.org/route/v1/driving/$lng1,$lat1;$lng2,$lat2?overview=false"
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "CargoAppAndroid/5.0")
                .get()
                .build()
            client.newCall(req).execute().use { response ->
                if (response.isSuccessful) {
                    val json = JSONObject(response.body?.string().orEmpty())
                    val routes = json.optJSONArray("routes")
                    // Takes the first route's distance in metres; a missing route yields -1.0 and
                    // falls through to the estimate.
                    val meters = routes?.optJSONObject(0)?.optDouble("distance", -1.0) ?: -1.0
                    if (meters > 0) return@withContext (meters / 1000.0).roundToInt().coerceIn(1, 10_000)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "OSRM route fallback error: ${e.message}")
        }
        // Final estimate from straight-line geometry. Unlike the routed values, it is returned
        // without clamping.
        IndianTransportConstants.haversineRoadKm(lat1, lng1, lat2, lng2)
    }

    /**
     * Returns null when the key is absent or JSON null. Otherwise it tries the numeric read and
     * then parsing the string form. A value of exactly 0.0 in either form also yields null, so a
     * zero coordinate counts as missing.
     */
    internal fun parseCoord(obj: JSONObject, key: String): Double? {
        if (!obj.has(key) || obj.isNull(key)) return null
        return obj.optDouble(key, Double.NaN).takeIf { !it.isNaN() && it != 0.0 }
            ?: obj.optString(key).toDoubleOrNull()?.takeIf { it != 0.0 }
    }

    /**
     * Walks the comma-separated address from the end and skips three kinds of part: six-digit
     * all-numeric parts, parts that convert to a code listed in ALL_STATE_NAMES, and "India". For
     * example, "Plot 5, Peenya, Bengaluru, Karnataka, 123456, India" gives "Bengaluru" if
     * toStateCode maps "Karnataka" to a listed code. If every part is skipped, placeName is used.
     */
    private fun inferCityFromAddress(placeName: String, addrParts: List<String>): String {
        for (part in addrParts.asReversed()) {
            if (part.all { it.isDigit() } && part.length == 6) continue
            val code = IndianTransportConstants.toStateCode(part)
            if (code.length == 2 && code in IndianTransportConstants.ALL_STATE_NAMES) continue
            if (part.equals("India", ignoreCase = true)) continue
            return part
        }
        return placeName
    }

    /**
     * Returns the last address part whose code is a key of STATE_CENTERS, or "" when none matches;
     * the caller then substitutes "KA".
     */
    private fun inferStateFromAddress(address: String): String {
        val parts = address.split(",").map { it.trim() }
        for (part in parts.asReversed()) {
            val code = IndianTransportConstants.toStateCode(part)
            if (code.length == 2 && code in IndianTransportConstants.STATE_CENTERS) return code
        }
        return ""
    }

    /**
     * Primary items are always considered before secondary ones. The first item for each
     * lowercase, trimmed placeName|city|stateCode key wins. The loop stops once eight items are
     * kept, so secondary results can be cut entirely when the primary list already holds eight.
     */
    internal fun mergeUniqueSuggestions(
        primary: List<PlaceSuggestion>,
        secondary: List<PlaceSuggestion>
    ): List<PlaceSuggestion> {
        val seen = HashSet<String>()
        val merged = ArrayList<PlaceSuggestion>()
        for (item in primary + secondary) {
            val key = "${item.placeName.trim().lowercase(Locale.ROOT)}|" +
                "${item.city.trim().lowercase(Locale.ROOT)}|${item.stateCode}"
            // add returns false for a key already seen, so later duplicates are dropped in favour
            // of earlier, higher-priority items.
            if (seen.add(key)) {
                merged.add(item)
            }
            if (merged.size >= 8) break
        }
        return merged
    }

    /**
     * Matches the query as a substring of name, city, district or address, or as an exact state
     * code. Results are ranked by the when below and capped at eight.
     */
    internal fun localIndianCitySuggestions(query: String): List<PlaceSuggestion> {
        val q = query.lowercase(Locale.ROOT)
        // For example, "pun" matches Pune (rank 2, a prefix match) and, at rank 0 in list order,
        // Chakan via its Pune district and the Punjab hubs via their addresses. Because hub city
        // equals placeName, a city-prefix match is always already a name-prefix match.
        return INDIAN_HUB_SUGGESTIONS
            .filter { hub ->
                hub.placeName.lowercase(Locale.ROOT).contains(q) ||
                    hub.city.lowercase(Locale.ROOT).contains(q) ||
                    hub.district.lowercase(Locale.ROOT).contains(q) ||
                    hub.placeAddress.lowercase(Locale.ROOT).contains(q) ||
                    hub.stateCode.lowercase(Locale.ROOT) == q
            }
            .sortedByDescending { hub ->
                // Exact and prefix name matches rank first
                val name = hub.placeName.lowercase(Locale.ROOT)
                when {
                    name == q -> 3
                    name.startsWith(q) -> 2
                    hub.city.lowercase(Locale.ROOT).startsWith(q) -> 1
                    else -> 0
                }
            }
            .take(8)
    }

}
