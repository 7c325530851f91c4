/*
 * Holds the fixed lookup tables for Indian freight loads and the helpers that turn free-text city
 * and state input into state codes, display names, coordinates and distance estimates. In
 * getMinimumTripKm, each place goes through fallbackCoordinates, which tries an exact city key,
 * then a substring city match, then toStateCode and a state center, then one fixed coordinate.
 * haversineRoadKm then turns the two points into a rounded, scaled kilometre figure.
 * jitterCoordinates offsets a point by a random small distance and does not use the tables. All
 * shared state is read-only maps and lists in one singleton, so the helpers can be called in any
 * order.
 */
package com.example.data

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * As a Kotlin object, this is a single instance whose tables are built once, on first access, and
 * then shared by every caller.
 */
object IndianTransportConstants {
    const val BODY_TYPE_ALL = "ALL"
    const val BODY_TYPE_OPEN = "Open Vehicle"
    const val BODY_TYPE_CONTAINER = "Container"
    const val BODY_TYPE_AC_CONTAINER = "A/C Container"

    /**
     * Equals 3,600,000 ms, so THREE_HOURS_MILLIS is 10,800,000 ms.
     */
    const val ONE_HOUR_MILLIS = 60 * 60 * 1000L
    const val THREE_HOURS_MILLIS = 3 * ONE_HOUR_MILLIS
    const val FIVE_DAYS_MILLIS = 5 * 24 * 60 * 60 * 1000L
    /**
     * The Int part 30*24*60*60 is only 2,592,000, and the final 1000L makes the product a Long
     * (2,592,000,000 ms), which is larger than Int can hold.
     */
    const val THIRTY_DAYS_MILLIS = 30 * 24 * 60 * 60 * 1000L

    /**
     * These are display labels mixing lengths and vehicle models, so any comparison with them is
     * plain text matching; listOf keeps the given order.
     */
    val TRUCK_FEET_OPTIONS = listOf(
        "7 ft", "8 ft", "9 ft", "10 ft", "12 ft", "14 ft", "17 ft", "19 ft", "20 ft",
        "22 ft", "24 ft", "27 ft", "30 ft", "32 ft", "32 ft SXL", "32 ft MXL",
        "32 ft HQ", "Pickup", "Dost", "Bada Dost", "Bolero", "Tata Ace", "Tata Intra"
    )

    /**
     * Begins with BODY_TYPE_ALL, which BODY_TYPE_POST_OPTIONS leaves out, so only the filter list
     * offers the catch-all value.
     */
    val BODY_TYPE_FILTER_OPTIONS = listOf(
        BODY_TYPE_ALL,
        BODY_TYPE_OPEN,
        BODY_TYPE_CONTAINER,
        BODY_TYPE_AC_CONTAINER
    )

    /**
     * Only the three concrete body types, so any choice made from this list names a specific body.
     */
    val BODY_TYPE_POST_OPTIONS = listOf(
        BODY_TYPE_OPEN,
        BODY_TYPE_CONTAINER,
        BODY_TYPE_AC_CONTAINER
    )

    val QUICK_MATERIAL_CHIPS = listOf(
        "General Freight",
        "Agri & Grains",
        "Steel & Cement",
        "FMCG",
        "Auto Parts",
        "Electronics",
        "Textiles"
    )

    /**
     * Has 20 entries; every code here is also a key in ALL_STATE_NAMES and STATE_CENTERS, so
     * lookups by these codes always succeed.
     */
    val TOP_20_INDIAN_STATES = listOf(
        IndianStateOption("KA", "Karnataka"),
        IndianStateOption("TN", "Tamil Nadu"),
        IndianStateOption("TS", "Telangana"),
        IndianStateOption("AP", "Andhra Pradesh"),
        IndianStateOption("KL", "Kerala"),
        IndianStateOption("MH", "Maharashtra"),
        IndianStateOption("GJ", "Gujarat"),
        IndianStateOption("RJ", "Rajasthan"),
        IndianStateOption("DL", "Delhi"),
        IndianStateOption("UP", "Uttar Pradesh"),
        IndianStateOption("MP", "Madhya Pradesh"),
        IndianStateOption("PB", "Punjab"),
        IndianStateOption("HR", "Haryana"),
        IndianStateOption("WB", "West Bengal"),
        IndianStateOption("OD", "Odisha"),
        IndianStateOption("BR", "Bihar"),
        IndianStateOption("JH", "Jharkhand"),
        IndianStateOption("CG", "Chhattisgarh"),
        IndianStateOption("AS", "Assam"),
        IndianStateOption("GA", "Goa")
    )

    /**
     * Keys are lowercase full names, alternate spellings and short codes; toStateCode lowercases
     * input before lookup. mapOf keeps insertion order, which fixes which key wins in
     * toStateCode's substring loop.
     */
    private val STATE_CODE_MAP = mapOf(
        "andhra pradesh" to "AP", "ap" to "AP",
        "arunachal pradesh" to "AR", "ar" to "AR",
        "assam" to "AS", "as" to "AS",
        "bihar" to "BR", "br" to "BR",
        "chhattisgarh" to "CG", "chattisgarh" to "CG", "cg" to "CG", "ct" to "CG",
        "goa" to "GA", "ga" to "GA",
        "gujarat" to "GJ", "gj" to "GJ",
        "haryana" to "HR", "hr" to "HR",
        "himachal pradesh" to "HP", "hp" to "HP",
        "jharkhand" to "JH", "jh" to "JH",
        "karnataka" to "KA", "ka" to "KA",
        "kerala" to "KL", "kl" to "KL",
        "madhya pradesh" to "MP", "mp" to "MP",
        "maharashtra" to "MH", "mh" to "MH",
        "manipur" to "MN", "mn" to "MN",
        "meghalaya" to "ML", "ml" to "ML",
        "mizoram" to "MZ", "mz" to "MZ",
        "nagaland" to "NL", "nl" to "NL",
        "odisha" to "OD", "orissa" to "OD", "od" to "OD", "or" to "OD",
        "punjab" to "PB", "pb" to "PB",
        "rajasthan" to "RJ", "rj" to "RJ",
        "sikkim" to "SK", "sk" to "SK",
        "tamil nadu" to "TN", "tamilnadu" to "TN", "tn" to "TN",
        "telangana" to "TS", "ts" to "TS", "tg" to "TS",
        "tripura" to "TR", "tr" to "TR",
        "uttar pradesh" to "UP", "up" to "UP",
        "uttarakhand" to "UK", "uttaranchal" to "UK", "uk" to "UK", "ut" to "UK",
        "west bengal" to "WB", "wb" to "WB",
        "andaman and nicobar islands" to "AN", "andaman & nicobar" to "AN", "andaman" to "AN", "an" to "AN",
        "chandigarh" to "CH", "ch" to "CH",
        "dadra and nagar haveli and daman and diu" to "DD", "dadra and nagar haveli" to "DD", "daman and diu" to "DD", "dd" to "DD", "dn" to "DD",
        "delhi" to "DL", "new delhi" to "DL", "nct of delhi" to "DL", "dl" to "DL",
        "jammu and kashmir" to "JK", "jammu & kashmir" to "JK", "jk" to "JK",
        "ladakh" to "LA", "la" to "LA",
        "lakshadweep" to "LD", "ld" to "LD",
        "puducherry" to "PY", "pondicherry" to "PY", "py" to "PY"
    )

    /**
     * Has 36 codes, exactly the set of codes that STATE_CODE_MAP can yield, and the same keys as
     * STATE_CENTERS.
     */
    val ALL_STATE_NAMES = mapOf(
        "AP" to "Andhra Pradesh",
        "AR" to "Arunachal Pradesh",
        "AS" to "Assam",
        "BR" to "Bihar",
        "CG" to "Chhattisgarh",
        "GA" to "Goa",
        "GJ" to "Gujarat",
        "HR" to "Haryana",
        "HP" to "Himachal Pradesh",
        "JH" to "Jharkhand",
        "KA" to "Karnataka",
        "KL" to "Kerala",
        "MP" to "Madhya Pradesh",
        "MH" to "Maharashtra",
        "MN" to "Manipur",
        "ML" to "Meghalaya",
        "MZ" to "Mizoram",
        "NL" to "Nagaland",
        "OD" to "Odisha",
        "PB" to "Punjab",
        "RJ" to "Rajasthan",
        "SK" to "Sikkim",
        "TN" to "Tamil Nadu",
        "TS" to "Telangana",
        "TR" to "Tripura",
        "UP" to "Uttar Pradesh",
        "UK" to "Uttarakhand",
        "WB" to "West Bengal",
        "AN" to "Andaman & Nicobar",
        "CH" to "Chandigarh",
        "DD" to "Dadra & Nagar Haveli and Daman & Diu",
        "DL" to "Delhi",
        "JK" to "Jammu & Kashmir",
        "LA" to "Ladakh",
        "LD" to "Lakshadweep",
        "PY" to "Puducherry"
    )

    /**
     * Each value is (latitude, longitude) in degrees, the order fallbackCoordinates returns and
     * haversineRoadKm reads.
     */
    val STATE_CENTERS = mapOf(
        "KA" to (15.3173 to 75.7139),
        "TN" to (11.1271 to 78.6569),
        "TS" to (18.1124 to 79.0193),
        "AP" to (15.9129 to 79.7400),
        "KL" to (10.8505 to 76.2711),
        "MH" to (19.7515 to 75.7139),
        "GJ" to (22.2587 to 71.1924),
        "RJ" to (27.0238 to 74.2179),
        "DL" to (28.6139 to 77.2090),
        "UP" to (26.8467 to 80.9462),
        "MP" to (22.9734 to 78.6569),
        "PB" to (31.1471 to 75.3412),
        "HR" to (29.0588 to 76.0856),
        "WB" to (22.9868 to 87.8550),
        "OD" to (20.9517 to 85.0985),
        "BR" to (25.0961 to 85.3131),
        "JH" to (23.6102 to 85.2799),
        "CG" to (21.2787 to 81.8661),
        "AS" to (26.2006 to 92.9376),
        "GA" to (15.2993 to 74.1240),
        "AR" to (28.2180 to 94.7278),
        "HP" to (31.1048 to 77.1734),
        "MN" to (24.6637 to 93.9063),
        "ML" to (25.4670 to 91.3662),
        "MZ" to (23.1645 to 92.9376),
        "NL" to (26.1584 to 94.5624),
        "SK" to (27.5330 to 88.5122),
        "TR" to (23.9408 to 91.9882),
        "UK" to (30.0668 to 79.0193),
        "AN" to (11.7401 to 92.6586),
        "CH" to (30.7333 to 76.7794),
        "DD" to (20.3974 to 72.8328),
        "JK" to (33.7782 to 76.5762),
        "LA" to (34.1526 to 77.5771),
        "LD" to (10.5667 to 72.6417),
        "PY" to (11.9416 to 79.8083)
    )

    /**
     * Keys are lowercase, and alternate spellings repeat the same pair. Insertion order decides
     * the substring loop in fallbackCoordinates. For example, "navi mumbai sector 5" is not an
     * exact key, and "mumbai" comes before "navi mumbai", so it gets Mumbai's coordinates.
     */
    private val MAJOR_CITY_COORDS = mapOf(
        "bengaluru" to (12.9716 to 77.5946),
        "bangalore" to (12.9716 to 77.5946),
        "mysuru" to (12.2958 to 76.6394),
        "mysore" to (12.2958 to 76.6394),
        "hubballi" to (15.3647 to 75.1240),
        "hubli" to (15.3647 to 75.1240),
        "mangaluru" to (12.9141 to 74.8560),
        "mangalore" to (12.9141 to 74.8560),
        "belagavi" to (15.8497 to 74.4977),
        "chennai" to (13.0827 to 80.2707),
        "coimbatore" to (11.0168 to 76.9558),
        "madurai" to (9.9252 to 78.1198),
        "salem" to (11.6643 to 78.1460),
        "hosur" to (12.7409 to 77.8253),
        "hyderabad" to (17.3850 to 78.4867),
        "warangal" to (17.9689 to 79.5941),
        "vijayawada" to (16.5062 to 80.6480),
        "visakhapatnam" to (17.6868 to 83.2185),
        "tirupati" to (13.6288 to 79.4192),
        "kochi" to (9.9312 to 76.2673),
        "thiruvananthapuram" to (8.5241 to 76.9366),
        "kozhikode" to (11.2588 to 75.7804),
        "mumbai" to (19.0760 to 72.8777),
        "pune" to (18.5204 to 73.8567),
        "nagpur" to (21.1458 to 79.0882),
        "nashik" to (19.9975 to 73.7898),
        "bhiwandi" to (19.2813 to 73.0483),
        "ahmedabad" to (23.0225 to 72.5714),
        "surat" to (21.1702 to 72.8311),
        "vadodara" to (22.3072 to 73.1812),
        "rajkot" to (22.3039 to 70.8022),
        "jaipur" to (26.9124 to 75.7873),
        "jodhpur" to (26.2389 to 73.0243),
        "udaipur" to (24.5854 to 73.7125),
        "delhi" to (28.6139 to 77.2090),
        "new delhi" to (28.6139 to 77.2090),
        "gurugram" to (28.4595 to 77.0266),
        "noida" to (28.5355 to 77.3910),
        "lucknow" to (26.8467 to 80.9462),
        "kanpur" to (26.4499 to 80.3319),
        "agra" to (27.1767 to 78.0081),
        "indore" to (22.7196 to 75.8577),
        "bhopal" to (23.2599 to 77.4126),
        "ludhiana" to (30.9010 to 75.8573),
        "amritsar" to (31.6340 to 74.8723),
        "kolkata" to (22.5726 to 88.3639),
        "bhubaneswar" to (20.2961 to 85.8245),
        "patna" to (25.5941 to 85.1376),
        "ranchi" to (23.3441 to 85.3096),
        "raipur" to (21.2514 to 81.6296),
        "guwahati" to (26.1445 to 91.7362),
        "panaji" to (15.4909 to 73.8278),
        "tumakuru" to (13.3379 to 77.1173),
        "tumkur" to (13.3379 to 77.1173),
        "ballari" to (15.1394 to 76.9214),
        "bellary" to (15.1394 to 76.9214),
        "davanagere" to (14.4644 to 75.9218),
        "shivamogga" to (13.9299 to 75.5681),
        "kalaburagi" to (17.3297 to 76.8343),
        "gulbarga" to (17.3297 to 76.8343),
        "vijayapura" to (16.8302 to 75.7100),
        "tiruchirappalli" to (10.7905 to 78.7047),
        "trichy" to (10.7905 to 78.7047),
        "tiruppur" to (11.1085 to 77.3411),
        "erode" to (11.3410 to 77.7172),
        "vellore" to (12.9165 to 79.1325),
        "thoothukudi" to (8.7642 to 78.1348),
        "guntur" to (16.3067 to 80.4365),
        "nellore" to (14.4426 to 79.9865),
        "kurnool" to (15.8281 to 78.0373),
        "rajahmundry" to (17.0005 to 81.8040),
        "kakinada" to (16.9891 to 82.2475),
        "nizamabad" to (18.6725 to 78.0941),
        "karimnagar" to (18.4386 to 79.1288),
        "thrissur" to (10.5276 to 76.2144),
        "kollam" to (8.8932 to 76.6141),
        "kannur" to (11.8745 to 75.3704),
        "thane" to (19.2183 to 72.9781),
        "navi mumbai" to (19.0330 to 73.0297),
        "aurangabad" to (19.8762 to 75.3433),
        "chhatrapati sambhajinagar" to (19.8762 to 75.3433),
        "solapur" to (17.6599 to 75.9064),
        "kolhapur" to (16.7050 to 74.2433),
        "satara" to (17.6805 to 74.0183),
        "sangli" to (16.8524 to 74.5815),
        "jalgaon" to (21.0077 to 75.5626),
        "amravati" to (20.9320 to 77.7523),
        "akola" to (20.7002 to 77.0082),
        "vapi" to (20.3893 to 72.9106),
        "ankleshwar" to (21.6264 to 73.0152),
        "bharuch" to (21.7051 to 72.9959),
        "jamnagar" to (22.4707 to 70.0577),
        "bhavnagar" to (21.7645 to 72.1519),
        "gandhidham" to (23.0753 to 70.1337),
        "mundra" to (22.8396 to 69.7241),
        "morbi" to (22.8120 to 70.8236),
        "kota" to (25.2138 to 75.8648),
        "bikaner" to (28.0229 to 73.3119),
        "ajmer" to (26.4499 to 74.6399),
        "bhiwadi" to (28.2096 to 76.8467),
        "alwar" to (27.5530 to 76.6346),
        "varanasi" to (25.3176 to 82.9739),
        "prayagraj" to (25.4358 to 81.8463),
        "meerut" to (28.9845 to 77.7064),
        "ghaziabad" to (28.6692 to 77.4538),
        "faridabad" to (28.4089 to 77.3178),
        "panipat" to (29.3909 to 76.9635),
        "karnal" to (29.6857 to 76.9905),
        "ambala" to (30.3782 to 76.7767),
        "jalandhar" to (31.3260 to 75.5762),
        "patiala" to (30.3398 to 76.3869),
        "bathinda" to (30.2110 to 74.9455),
        "chandigarh" to (30.7333 to 76.7794),
        "gwalior" to (26.2183 to 78.1828),
        "jabalpur" to (23.1815 to 79.9864),
        "ujjain" to (23.1765 to 75.7885),
        "cuttack" to (20.4625 to 85.8830),
        "rourkela" to (22.2604 to 84.8536),
        "sambalpur" to (21.4669 to 83.9812),
        "durgapur" to (23.5204 to 87.3119),
        "siliguri" to (26.7271 to 88.3953),
        "asansol" to (23.6739 to 86.9524),
        "haldia" to (22.0667 to 88.0698),
        "dhanbad" to (23.7957 to 86.4304),
        "jamshedpur" to (22.8046 to 86.2029),
        "muzaffarpur" to (26.1209 to 85.3647),
        "gaya" to (24.7914 to 85.0002),
        "bilaspur" to (22.0797 to 82.1409),
        "korba" to (22.3595 to 82.7501),
        "silchar" to (24.8333 to 92.7789),
        "dehradun" to (30.3165 to 78.0322),
        "haridwar" to (29.9457 to 78.1642),
        "rudrapur" to (28.9875 to 79.4141),
        "jammu" to (32.7266 to 74.8570),
        "srinagar" to (34.0837 to 74.7973)
    )

    /**
     * Resolves in three stages (exact key, longer-name substring, raw prefix), so the result is
     * always at most two characters but not always a known code.
     */
    fun toStateCode(rawState: String): String {
        val cleaned = rawState.trim()
        // Blank input returns "", which is not a key in STATE_CENTERS, so fallbackCoordinates then
        // uses its fixed point.
        if (cleaned.isEmpty()) return ""
        val normalized = cleaned.lowercase()

        STATE_CODE_MAP[normalized]?.let { return it }

        for ((name, code) in STATE_CODE_MAP) {
            // The length check skips the two-letter keys, which would otherwise match inside
            // ordinary words: "district pune" contains "ct" and would resolve to CG. "Karnataka
            // State" instead matches "karnataka" and returns KA.
            if (name.length > 2 && normalized.contains(name)) {
                return code
            }
        }

        // Unknown text keeps its first two letters, uppercased: "Xyzabad" gives "XY" and "q" gives
        // "Q". Neither is a key in the state tables.
        return cleaned.uppercase().take(2)
    }

    /**
     * Expects a code, not a name. " ka" gives "Karnataka", and "Karnataka" gives "KARNATAKA"
     * because an unmatched code is returned as its uppercased self.
     */
    fun stateFullName(code: String): String {
        val norm = code.trim().uppercase()
        return ALL_STATE_NAMES[norm] ?: norm
    }

    fun fallbackCoordinates(city: String, state: String): Pair<Double, Double> {
        val cityKey = city.trim().lowercase()
        // An exact match on the trimmed, lowercased city is tried first, so listed aliases such as
        // "bangalore" resolve without scanning.
        MAJOR_CITY_COORDS[cityKey]?.let { return it }

        for ((knownCity, coords) in MAJOR_CITY_COORDS) {
            // Matches either way round. "whitefield bengaluru" contains the key "bengaluru". A
            // typed "mumb" of 4 or more characters lies inside "mumbai". An empty or very short
            // city skips the second test, so "" falls through to the state step.
            if (cityKey.contains(knownCity) || (cityKey.length >= 4 && knownCity.contains(cityKey))) {
                return coords
            }
        }

        // The state text is normalised the same way as elsewhere. If it gives no known code, the
        // single fixed coordinate is returned for every unresolved place.
        val code = toStateCode(state)
        return STATE_CENTERS[code] ?: (20.5937 to 78.9629)
    }

    /**
     * Moves a point a random 400 to under 1950 m in a random direction, so two calls on the same
     * point differ. It uses a flat small-offset approximation rather than a great-circle step.
     */
    fun jitterCoordinates(lat: Double, lng: Double): Pair<Double, Double> {
        val distanceMeters = Random.nextDouble(400.0, 1950.0)
        val bearingRad = Random.nextDouble(0.0, 2 * Math.PI)
        val earthRadiusMeters = 6371000.0

        val latRad = lat * Math.PI / 180.0

        // Northward share of the distance as an angle in radians. At 1000 m and bearing 0, this is
        // 1000 / 6371000 ≈ 1.57e-4 rad, or about 0.009°.
        val dLat = (distanceMeters * cos(bearingRad)) / earthRadiusMeters
        // Dividing by cos(latitude) widens the longitude step because degrees of longitude shrink
        // away from the equator. The 0.1 floor keeps the divisor from reaching zero beyond about
        // 84° latitude.
        val dLng = (distanceMeters * sin(bearingRad)) / (earthRadiusMeters * cos(latRad).coerceAtLeast(0.1))

        val newLat = lat + dLat * 180.0 / Math.PI
        val newLng = lng + dLng * 180.0 / Math.PI

        return newLat to newLng
    }

    /**
     * Great-circle distance by the haversine formula, then scaled and clamped. Bengaluru (12.9716,
     * 77.5946) to Chennai (13.0827, 80.2707) is about 290 km straight, which is returned as about
     * 363.
     */
    fun haversineRoadKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Int {
        val r = 6371.0 // Earth radius in km
        val dLat = (lat2 - lat1) * Math.PI / 180.0
        val dLng = (lng2 - lng1) * Math.PI / 180.0
        // a is the squared half-chord between the points on a unit sphere and stays within 0..1
        // for valid coordinates.
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(lat1 * Math.PI / 180.0) * cos(lat2 * Math.PI / 180.0) *
                sin(dLng / 2) * sin(dLng / 2)
        // atan2 of the two roots gives the central angle in radians; multiplying it by the radius
        // gives kilometres.
        val c = 2 * kotlin.math.atan2(kotlin.math.sqrt(a), kotlin.math.sqrt(1 - a))
        val directKm = r * c
        // Straight-line distance scaled by 1.25 as a road-distance estimate, clamped to 1..10000 km
        return (directKm * 1.25).roundToInt().coerceIn(1, 10000)
    }

    /**
     * Road-distance estimate between two places from their lookup coordinates, used when no km is
     * known for a trip. Never below 25 km, the least trip a load may state.
     */
    fun getMinimumTripKm(loadingState: String, unloadingState: String, loadingCity: String, unloadingCity: String): Int {
        // City and state are passed to fallbackCoordinates in its own order (city first), which is
        // the reverse of this method's parameters.
        val (lat1, lng1) = fallbackCoordinates(loadingCity, loadingState)
        val (lat2, lng2) = fallbackCoordinates(unloadingCity, unloadingState)
        // Two places that resolve to the same point give 0 km, which haversineRoadKm raises to 1
        // and this raises to 25. For example, both cities "Bengaluru" yields 25.
        return haversineRoadKm(lat1, lng1, lat2, lng2).coerceAtLeast(25)
    }
}
