/*
 * Turns a loosely structured listing record, given as a key-value map or as a JSONObject converted
 * with jsonObjectToMap, into a LoadListing, or null when the record is unusable or no longer
 * active. fromDocumentMap drives the work. For each field it tries many alternative key spellings
 * in a fixed order, and the first usable value wins. Gaps are filled from route text, from a hub
 * lookup built from MapplsService.INDIAN_HUB_SUGGESTIONS, and from fixed defaults. Private helpers
 * parse timestamps, numbers, phone numbers, city and state text and vehicle sizes. The object
 * holds no mutable state beyond the hub map, which is built lazily on first use.
 */
package com.example.data

import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object SharedTransportMapper {
    /**
     * Case-insensitive; captures a one- or two-digit number followed by a feet unit, so "20ft",
     * "40 Feet" and "8 f" match, while "20 fts" does not because the unit must end at a word
     * boundary.
     */
    private val NUMERIC_FEET_REGEX = Regex("""(?i)\b(\d{1,2})\s*(?:ft|feet|foot|f)\b""")
    /**
     * extractMillis tries these in order, each in UTC with Locale.US and lenient parsing, and the
     * first that parses to a positive time wins.
     */
    private val ISO_PATTERNS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd HH:mm:ss"
    )
    /**
     * Keys are lowercased city and place names; when a place name equals another hub's city, the
     * later put replaces the earlier entry.
     */
    private val HUB_CITY_LOOKUP by lazy {
        buildMap {
            MapplsService.INDIAN_HUB_SUGGESTIONS.forEach { hub ->
                put(hub.city.lowercase(), hub)
                put(hub.placeName.lowercase(), hub)
            }
            // Alias spellings reuse the entry stored under the other spelling, so findHub resolves
            // both spellings to the same hub.
            put("bangalore", get("bengaluru") ?: MapplsService.INDIAN_HUB_SUGGESTIONS.first())
            put("mysore", get("mysuru") ?: MapplsService.INDIAN_HUB_SUGGESTIONS.first())
            put("hubli", get("hubballi") ?: MapplsService.INDIAN_HUB_SUGGESTIONS.first())
            put("mangalore", get("mangaluru") ?: MapplsService.INDIAN_HUB_SUGGESTIONS.first())
            put("belgaum", get("belagavi") ?: MapplsService.INDIAN_HUB_SUGGESTIONS.first())
            put("bellary", get("ballari") ?: MapplsService.INDIAN_HUB_SUGGESTIONS.first())
            put("tumkur", get("tumakuru") ?: MapplsService.INDIAN_HUB_SUGGESTIONS.first())
            put("gurgaon", get("gurugram") ?: MapplsService.INDIAN_HUB_SUGGESTIONS.first())
            put("trichy", get("tiruchirappalli") ?: MapplsService.INDIAN_HUB_SUGGESTIONS.first())
            put("vizag", get("visakhapatnam") ?: MapplsService.INDIAN_HUB_SUGGESTIONS.first())
        }
    }

    /**
     * Returns null for a blank id, missing data, a booked flag, a closing visibility or status, a
     * purge time already reached, or an unresolvable city; otherwise it returns an ACTIVE listing.
     * fallbackNowMillis is both the clock for the purge check and the posting time when no
     * timestamp field parses.
     */
    fun fromDocumentMap(
        docId: String,
        data: Map<String, Any?>?,
        fallbackNowMillis: Long = System.currentTimeMillis()
    ): LoadListing? {
        if (docId.isBlank() || data == null) return null

        // Guard — skip booked listings at the app level
        if (data["booked"] == true || data["isBooked"] == true) return null

        // Comparison uses the trimmed, uppercased value, so "booked " and "Booked" are both
        // rejected; a missing field gives an empty string that matches nothing in the set.
        val visibility = stringOrBlank(data, "visibility").uppercase()
        if (visibility in setOf("BOOKED", "CLOSED", "EXPIRED", "DELETED", "HIDDEN", "INACTIVE", "CANCELLED", "ARCHIVED", "PRIVATE")) return null

        val status = stringOrBlank(data, "status").uppercase()
        if (status in setOf("BOOKED", "CANCELLED", "CLOSED", "EXPIRED", "DELETED", "INACTIVE")) return null

        // The check is inclusive: with now at 5_000 and purgeAtMillis 5_000 the record is dropped.
        val purgeAtMillis = extractMillis(data["purgeAtMillis"], data["purge_at_millis"])
        if (purgeAtMillis != null && fallbackNowMillis >= purgeAtMillis) return null

        // Keys are tried in the listed order and the first one extractMillis can read wins, so an
        // update time is used only when no posting, capture or creation time parses.
        val postedAtMillis = extractMillis(
            data["postedAtMillis"],
            data["posted_at_millis"],
            data["capturedAtMillis"],
            data["captured_at_millis"],
            data["capturedAt"],
            data["captured_at"],
            data["createdAtMillis"],
            data["created_at_millis"],
            data["postedAt"],
            data["posted_at"],
            data["createdAt"],
            data["created_at"],
            data["timestampMillis"],
            data["timestamp"],
            data["ts"],
            data["timeMillis"],
            data["updatedAtMillis"],
            data["updated_at_millis"],
            data["updatedAt"],
            data["updated_at"]
        ) ?: fallbackNowMillis
        // One hour after posting, e.g. posted at 1_000_000 gives a cap of 4_600_000.
        val oneHourExpiry = postedAtMillis + IndianTransportConstants.ONE_HOUR_MILLIS
        // A stored expiry is kept only when it is earlier than the cap; posted at 1_000_000, a
        // stored 9_000_000 becomes 4_600_000, while 2_000_000 is kept.
        val rawExpires = extractMillis(
            data["expiresAtMillis"],
            data["expires_at_millis"],
            data["expiryMillis"],
            data["expiresAt"],
            data["expires_at"]
        )
        // Always clamp so the listing never shows beyond 1 hour of posting.
        val expiresAtMillis = if (rawExpires != null) minOf(rawExpires, oneHourExpiry) else oneHourExpiry

        // firstLocationString also accepts nested objects and returns them as "city, state" text,
        // which splitCityAndInlineState separates again below.
        var rawLoadingCity = firstLocationString(
            data,
            "loadingCity",
            "loading_city",
            "originCity",
            "origin_city",
            "fromCity",
            "from_city",
            "pickupCity",
            "pickup_city",
            "sourceCity",
            "fromLocation",
            "loadingLocation",
            "loadingPoint",
            "loading",
            "origin",
            "pickup",
            "from"
        )
        var rawUnloadingCity = firstLocationString(
            data,
            "unloadingCity",
            "unloading_city",
            "destinationCity",
            "destination_city",
            "destCity",
            "toCity",
            "to_city",
            "dropCity",
            "drop_city",
            "targetCity",
            "toLocation",
            "unloadingLocation",
            "unloadingPoint",
            "unloading",
            "destination",
            "drop",
            "target",
            "to"
        )
        // Route text is read only when a side is still blank, and it fills only the blank side; a
        // value found under a location key is never replaced.
        if (rawLoadingCity.isBlank() || rawUnloadingCity.isBlank()) {
            val routeText = firstNonBlankString(
                data,
                "route",
                "lane",
                "corridor",
                "trip",
                "title",
                "text",
                "message",
                "rawText"
            )
            // A route that does not split into two non-blank halves leaves both sides unchanged,
            // and a blank side then makes the method return null.
            splitRouteString(routeText)?.let { (segmentOne, segmentTwo) ->
                if (rawLoadingCity.isBlank()) rawLoadingCity = segmentOne
                if (rawUnloadingCity.isBlank()) rawUnloadingCity = segmentTwo
            }
        }
        // For example, "Pune (MH)" gives the city "Pune" and the inline state "MH"; the inline
        // state is used only when no state field is present.
        val (parsedLCity, parsedLInlineState) = splitCityAndInlineState(rawLoadingCity)
        val (parsedUCity, parsedUInlineState) = splitCityAndInlineState(rawUnloadingCity)
        if (parsedLCity.isBlank() || parsedUCity.isBlank()) return null
        // A hub match replaces the parsed city with the hub's own spelling and supplies district,
        // state code and coordinates as fallbacks.
        val lHub = findHub(parsedLCity)
        val uHub = findHub(parsedUCity)

        val loadingCity = lHub?.city ?: parsedLCity
        var loadingDistrict = firstNonBlankString(data, "loadingDistrict", "loading_district", "originDistrict", "fromDistrict", "pickupDistrict")
        // Falls back to the hub's district, then to the city name itself.
        if (loadingDistrict.isBlank()) loadingDistrict = lHub?.district ?: loadingCity
        // An explicit state field wins over the inline state; the chosen text goes through
        // toStateCode, and only a blank result falls back to the hub's state code, then to an
        // empty string.
        val loadingState = IndianTransportConstants.toStateCode(
            firstNonBlankString(data, "loadingStateCode", "loading_state_code", "loadingState", "loading_state", "originState", "fromState", "pickupState", "sourceState")
                .ifBlank { parsedLInlineState }
        ).ifBlank { lHub?.stateCode ?: "" }

        val unloadingCity = uHub?.city ?: parsedUCity
        var unloadingDistrict = firstNonBlankString(data, "unloadingDistrict", "unloading_district", "destinationDistrict", "destDistrict", "toDistrict", "dropDistrict")
        if (unloadingDistrict.isBlank()) unloadingDistrict = uHub?.district ?: unloadingCity
        val unloadingState = IndianTransportConstants.toStateCode(
            firstNonBlankString(data, "unloadingStateCode", "unloading_state_code", "unloadingState", "unloading_state", "destinationState", "destState", "toState", "dropState")
                .ifBlank { parsedUInlineState }
        ).ifBlank { uHub?.stateCode ?: "" }

        // Only the first non-blank body or vehicle field is classified; with none,
        // normalizeBodyType receives an empty string and yields "Open Vehicle".
        val vehicleType = normalizeBodyType(
            firstNonBlankString(data, "bodyType", "body_type", "vehicleType", "vehicle_type", "truckType", "truck_type", "vehicleCategory", "vehicle")
        )
        val feetSize = extractVehicleFeet(data)
        // Clamped to 0..200, so a stored 350 becomes 200, and a missing or unreadable weight
        // becomes 0.0.
        val weightTons = extractDouble(
            data["weightTons"],
            data["weight_tons"],
            data["weight"],
            data["tonnage"],
            data["loadWeight"]
        )?.coerceIn(0.0, 200.0) ?: 0.0
        // Only a real Boolean true counts; the string "true" leaves the flag false.
        val isPartLoad = data["partLoad"] == true || data["part_load"] == true
        val isUrgent = data["urgent"] == true
        val rawMessageNote = firstNonBlankString(data, "rawMessageNote", "raw_message_note")
        val materialType = firstNonBlankString(data, "materialType", "material", "commodity", "goodsType", "cargoType").ifBlank {
            if (isPartLoad) "Part Load" else "General Freight"
        }
        // extractLong keeps only digits from strings, so "₹18,500/-" gives 18500; the result is
        // clamped to 0..10_000_000 and defaults to 0.
        val tripFare = extractLong(
            data["tripFare"],
            data["fare"],
            data["rate"],
            data["price"],
            data["freightAmount"],
            data["budget"]
        )?.coerceIn(0L, 10_000_000L) ?: 0L
        
        // A stored 0 is raised to 1 and 25000 is capped at 10000; a missing value stays null, and
        // the distance is then estimated below.
        val explicitKm = extractLong(
            data["distanceKm"],
            data["distance_km"],
            data["tripKm"],
            data["distance"],
            data["km"]
        )?.toInt()?.coerceIn(1, 10_000)

        val loadingLat = extractDouble(data["loadingLat"], data["jitteredLat"])
        val loadingLng = extractDouble(data["loadingLng"], data["jitteredLng"])
        val unloadingLat = extractDouble(data["unloadingLat"])
        val unloadingLng = extractDouble(data["unloadingLng"])

        // For each end the code uses stored coordinates unless they are missing or exactly (0.0,
        // 0.0). It then tries the hub's coordinates, then fallbackCoordinates for the city and
        // state code.
        val tripKm = explicitKm
            ?: run {
                val loadingCoords = when {
                    loadingLat != null && loadingLng != null && (loadingLat != 0.0 || loadingLng != 0.0) -> loadingLat to loadingLng
                    lHub?.lat != null && lHub.lng != null -> lHub.lat to lHub.lng
                    else -> IndianTransportConstants.fallbackCoordinates(loadingCity, loadingState)
                }
                val unloadingCoords = when {
                    unloadingLat != null && unloadingLng != null && (unloadingLat != 0.0 || unloadingLng != 0.0) -> unloadingLat to unloadingLng
                    uHub?.lat != null && uHub.lng != null -> uHub.lat to uHub.lng
                    else -> IndianTransportConstants.fallbackCoordinates(unloadingCity, unloadingState)
                }
                IndianTransportConstants.haversineRoadKm(loadingCoords.first, loadingCoords.second, unloadingCoords.first, unloadingCoords.second)
            }
            
        // Date keys are tried before the combined date-time keys; with none present, the text is
        // "Urgent" or "Today" depending on the urgent flag.
        val pickupDate = firstNonBlankString(data, "pickupDate", "loadingDate", "date")
            .ifBlank { firstNonBlankString(data, "loadingDateTime", "loading_date_time") }
            .ifBlank { if (isUrgent) "Urgent" else "Today" }
        val pickupTime = firstNonBlankString(data, "pickupTime", "loadingTime", "time")
            .ifBlank { if (isUrgent) "Immediate" else "Flexible" }
        // Without any poster id field, the uid is the fixed text "shared_transport".
        val posterUid = firstNonBlankString(data, "posterUid", "userId", "ownerUid", "uid").ifBlank { "shared_transport" }

        val sourceGroupName = firstNonBlankString(data, "sourceGroupName", "source_group_name", "channelName", "groupName")
        val sourceChatType = firstNonBlankString(data, "sourceChatType", "source_chat_type")
        val sourceName = firstNonBlankString(data, "sourceLabel", "source", "networkName")
        val isTransporter = data["posterTransporter"] == true
        // Precedence: an explicit name field, then a fixed label for transporter posts, then the
        // group name, then a generic label.
        var posterName = firstNonBlankString(data, "posterName", "ownerName", "companyName", "transporterName", "displayName")
            .ifBlank {
                when {
                    isTransporter -> "Verified Transporter"
                    sourceGroupName.isNotBlank() -> sourceGroupName
                    else -> "Transport Partner"
                }
            }

        // The set keeps insertion order, so a number repeated across keys is stored once, and the
        // first two distinct numbers become the primary and secondary phone.
        val extractedPhones = linkedSetOf<String>()
        // List-valued contact fields are read before the single-value keys, so their numbers take
        // the primary slots.
        collectPhonesFromValue(data, data["contactNumbers"], extractedPhones)
        collectPhonesFromValue(data, data["contact_numbers"], extractedPhones)
        listOf(
            "posterPhoneNumber", "poster_phone_number", "posterPhone", "poster_phone", "contactPhone", "contact_phone", 
            "phone", "mobile", "mobileNumber", "whatsappNumber", "whatsapp", "contactNumber", "contact_number", "phoneNumber", "phone_number",
            "contact", "secondaryPhone", "secondary_phone", "altPhone", "alt_phone", "alternatePhone", "secondaryNumber", "phone2"
        ).forEach { key ->
            collectPhonesFromValue(data, data[key], extractedPhones)
        }
        val phoneList = extractedPhones.toList()
        val phoneNumber = phoneList.getOrNull(0).orEmpty()
        val secondaryPhoneNumber = phoneList.getOrNull(1).orEmpty()

        // For example, group "North Lane" with source "Feed" gives "North Lane • Feed"; a source
        // equal to the group, ignoring case, gives just the group name; the chat type appears in
        // parentheses only when there is no group name.
        val sourceLabel = when {
            sourceGroupName.isNotBlank() && sourceName.isNotBlank() && !sourceGroupName.equals(sourceName, ignoreCase = true) -> 
                "$sourceGroupName • $sourceName"
            sourceGroupName.isNotBlank() -> sourceGroupName
            sourceName.isNotBlank() && sourceChatType.isNotBlank() && !sourceName.equals(sourceChatType, ignoreCase = true) -> 
                "$sourceName ($sourceChatType)"
            sourceName.isNotBlank() -> sourceName
            sourceChatType.isNotBlank() -> sourceChatType
            else -> "Live Feed"
        }

        // A non-blank "id" field in the data wins over the document id. The prefix is added once,
        // so "abc" becomes "shared_abc" and "shared_abc" stays unchanged.
        val cleanDocId = firstNonBlankString(data, "id").ifBlank { docId }
        val finalId = if (cleanDocId.startsWith("shared_")) cleanDocId else "shared_$cleanDocId"

        return LoadListing(
            id = finalId,
            posterUid = posterUid,
            posterName = posterName,
            loadingCity = loadingCity,
            loadingDistrict = loadingDistrict,
            loadingState = loadingState,
            unloadingCity = unloadingCity,
            unloadingDistrict = unloadingDistrict,
            unloadingState = unloadingState,
            vehicleType = vehicleType,
            feet = feetSize,
            weightTons = weightTons,
            materialType = materialType,
            tripFare = tripFare,
            tripKm = tripKm,
            pickupDate = pickupDate,
            pickupTime = pickupTime,
            jitteredLat = loadingLat ?: lHub?.lat ?: 0.0,
            jitteredLng = loadingLng ?: lHub?.lng ?: 0.0,
            status = "ACTIVE",
            createdAtMillis = postedAtMillis,
            expiresAtMillis = expiresAtMillis,
            isSharedTransportLoad = true,
            sharedSourceLabel = sourceLabel,
            localPrimaryPhone = phoneNumber,
            localSecondaryPhone = secondaryPhoneNumber,
            rawMessageNote = rawMessageNote,
            partLoad = isPartLoad,
            urgent = isUrgent
        )
    }

    /**
     * Builds a LinkedHashMap in the object's key iteration order, unwrapping every value so nested
     * objects and arrays become maps and lists that the map-based helpers can read.
     */
    fun jsonObjectToMap(obj: JSONObject): Map<String, Any?> {
        val map = linkedMapOf<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = unwrapJsonValue(obj.opt(key))
        }
        return map
    }

    /**
     * JSONObject.NULL becomes a Kotlin null, so it reads like a missing key; scalar values pass
     * through unchanged.
     */
    internal fun unwrapJsonValue(value: Any?): Any? {
        return when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> jsonObjectToMap(value)
            is JSONArray -> (0 until value.length()).map { index -> unwrapJsonValue(value.opt(index)) }
            else -> value
        }
    }

    /**
     * Gives an empty string for a missing key or JSONObject.NULL, otherwise the trimmed text of
     * the value.
     */
    private fun stringOrBlank(map: Map<String, Any?>, key: String): String {
        return map[key]?.takeUnless { it == JSONObject.NULL }?.toString()?.trim().orEmpty()
    }

    /**
     * Keys are tried in order; nested maps, lists, blank text and the word "null" in any case are
     * skipped, and an empty result means nothing usable was found.
     */
    private fun firstNonBlankString(map: Map<String, Any?>, vararg keys: String): String {
        keys.forEach { key ->
            val raw = map[key]
            if (raw == null || raw == JSONObject.NULL || raw is Map<*, *> || raw is List<*>) return@forEach
            val value = raw.toString().trim()
            if (value.isNotEmpty() && !value.equals("null", ignoreCase = true)) return value
        }
        return ""
    }

    /**
     * A nested map is read for its city-like and state fields, so {city: Pune, state: MH} gives
     * "Pune, MH"; a nested map without any city-like field is skipped, as are lists.
     */
    private fun firstLocationString(map: Map<String, Any?>, vararg keys: String): String {
        keys.forEach { key ->
            val raw = map[key] ?: return@forEach
            if (raw == JSONObject.NULL) return@forEach
            
            if (raw is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                val nested = raw as Map<String, Any?>
                
                // The first non-blank field in this order wins, so district is used only when no
                // city, name, placeName or town is present.
                val city = listOf("city", "name", "placeName", "town", "district")
                    .firstNotNullOfOrNull { k -> nested[k]?.toString()?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) } }
                    .orEmpty()
                    
                val state = listOf("state", "stateCode")
                    .firstNotNullOfOrNull { k -> nested[k]?.toString()?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) } }
                    .orEmpty()
                    
                if (city.isNotEmpty()) {
                    return if (state.isNotEmpty()) "$city, $state" else city
                }
            } else if (raw !is List<*>) {
                val value = raw.toString().trim()
                if (value.isNotEmpty() && !value.equals("null", ignoreCase = true)) return value
            }
        }
        return ""
    }

    private fun collectPhonesFromValue(
        data: Map<String, Any?>,
        raw: Any?,
        out: MutableSet<String>
    ) {
        // Lists and JSON arrays are walked recursively, so numbers in nested lists land in the
        // same set.
        if (raw == null || raw == JSONObject.NULL) return
        when (raw) {
            is List<*> -> raw.forEach { collectPhonesFromValue(data, it, out) }
            is JSONArray -> {
                for (i in 0 until raw.length()) {
                    collectPhonesFromValue(data, raw.opt(i), out)
                }
            }
            else -> {
                val text = raw.toString()
                // Each piece is normalised on its own, so "9876543210 / 9123456789" yields two
                // numbers. Pieces that do not reduce to ten digits are dropped; a group with no
                // such space-separated piece, such as "98765 43210", is read as one number.
                text.split(',', '/', ';', '|').forEach { group ->
                    group.split(' ').filter { SubscriptionManager.normalizePhone10Digits(it).length == 10 }.ifEmpty { listOf(group) }.forEach { part ->
                        val phone = SubscriptionManager.normalizePhone10Digits(part)
                        // Only a normalised value of exactly ten digits is added.
                        if (phone.matches(Regex("^[6-9][0-9]{9}$")) || phone.matches(Regex("^[0-9]{10}$"))) {
                            out.add(phone)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first value that gives a positive time in milliseconds, or null. Numbers and
     * numeric strings below 100_000_000_000 are read as seconds, so 1_000_000 becomes
     * 1_000_000_000. Zero and negative numbers are skipped, and a Firebase Timestamp is converted
     * through its Date.
     */
    internal fun extractMillis(vararg rawValues: Any?): Long? {
        rawValues.forEach { raw ->
            when (raw) {
                is Number -> {
                    val value = raw.toLong()
                    if (value > 0) return if (value < 100_000_000_000L) value * 1000L else value
                }
                is Timestamp -> return raw.toDate().time
                is String -> {
                    val input = raw.trim()
                    if (input.isEmpty() || input.equals("null", ignoreCase = true)) return@forEach
                    input.toLongOrNull()?.let { numeric ->
                        if (numeric > 0) {
                            return if (numeric < 100_000_000_000L) numeric * 1000L else numeric
                        }
                    }
                    // Cuts fractional seconds to three digits and keeps any zone suffix, so
                    // ".123456Z" becomes ".123Z" and fits the millisecond patterns.
                    val normalizedIso = input.replace(Regex("(\\.\\d{3})\\d+(Z|[+-]\\d{2}:?\\d{2})?$"), "$1$2")
                    for (pattern in ISO_PATTERNS) {
                        // A parse error is swallowed and the next pattern is tried; each attempt
                        // builds a new formatter.
                        val parsed = runCatching {
                            SimpleDateFormat(pattern, Locale.US).apply {
                                timeZone = TimeZone.getTimeZone("UTC")
                                isLenient = true
                            }.parse(normalizedIso)?.time
                        }.getOrNull()
                        if (parsed != null && parsed > 0) return parsed
                    }
                }
            }
        }
        return null
    }

    /**
     * Numbers are truncated with toLong. Strings drop a decimal fraction, then keep only their
     * digits, so "₹25,000" gives 25000 and "412.5" gives 412.
     */
    private fun extractLong(vararg rawValues: Any?): Long? {
        // The first value that yields a number wins; a string without digits gives null, and the
        // next value is tried.
        rawValues.forEach { raw ->
            when (raw) {
                is Number -> return raw.toLong()
                is String -> raw.replace(Regex("""(?<=\d)\.\d+"""), "").filter { it.isDigit() }.toLongOrNull()?.let { return it }
            }
        }
        return null
    }

    /**
     * A string must be a complete number after trimming, so "12.5" parses but "12.5 t" is skipped.
     */
    private fun extractDouble(vararg rawValues: Any?): Double? {
        rawValues.forEach { raw ->
            when (raw) {
                is Number -> return raw.toDouble()
                is String -> raw.trim().toDoubleOrNull()?.let { return it }
            }
        }
        return null
    }

    private fun splitRouteString(raw: String): Pair<String, String>? {
        val cleaned = raw.trim()
        if (cleaned.isEmpty()) return null
        // The lazy first group splits at the earliest separator: "->", "→", "=>", the word "to" or
        // a hyphen. "Pune to Delhi" gives ("Pune", "Delhi"), and the word boundaries stop "to"
        // inside a longer word from splitting.
        val match = Regex("""^(.+?)\s*(?:->|→|=>|\bto\b|-)\s*(.+)$""", RegexOption.IGNORE_CASE).find(cleaned)
            ?: return null
        val from = match.groupValues[1].trim()
        val to = match.groupValues[2].trim()
        return if (from.isNotEmpty() && to.isNotEmpty()) from to to else null
    }

    /**
     * A trailing parenthesised code of two or more letters wins. Otherwise the text splits at its
     * first comma only, so "A, B, C" gives ("A", "B, C"). With neither, the state part is empty.
     */
    private fun splitCityAndInlineState(raw: String): Pair<String, String> {
        val cleaned = raw.trim()
        if (cleaned.isEmpty()) return "" to ""
        
        val parenMatch = Regex("""^(.+?)\s*\(([A-Za-z]{2,})\)$""").find(cleaned)
        if (parenMatch != null) {
            return parenMatch.groupValues[1].trim() to parenMatch.groupValues[2].trim()
        }
        
        if (cleaned.contains(",")) {
            val parts = cleaned.split(",", limit = 2)
            return parts[0].trim() to parts[1].trim()
        }
        
        return cleaned to ""
    }

    /**
     * Tries an exact lowercase lookup first. Failing that, it takes the first entry in insertion
     * order whose name has four or more characters and is the leading or trailing word of the
     * input, so a key "pune" would match "pune city".
     */
    private fun findHub(city: String): PlaceSuggestion? {
        val key = city.trim().lowercase()
        if (key.isEmpty()) return null
        HUB_CITY_LOOKUP[key]?.let { return it }
        return HUB_CITY_LOOKUP.entries.firstOrNull { (hubName, _) ->
            hubName.length >= 4 && (key.startsWith("$hubName ") || key.endsWith(" $hubName"))
        }?.value
    }

    /**
     * True only when the first readable distance field lies in 1..10_000, so "0" and "12,000" both
     * give false.
     */
    internal fun hasExplicitDistance(data: Map<String, Any?>): Boolean {
        val value = extractLong(
            data["tripKm"],
            data["distanceKm"],
            data["distance_km"],
            data["distance"],
            data["km"]
        )
        return value != null && value in 1L..10_000L
    }

    /**
     * Precedence runs from a pickup flag with a positive feetSize, to a normalised model tag, to
     * the pickup flag alone. After those come size fields, vehicle name fields, free text and
     * finally "20 ft". For example, pickupVehicle true, feetSize 8 and tag "bada dost" give "Bada
     * Dost • 8 ft".
     */
    internal fun extractVehicleFeet(data: Map<String, Any?>): String {
        // ── Pickup truck: check both pickupVehicle flag and vehicleModelTag ──────
        val isPickup = data["pickupVehicle"] == true || data["pickup_vehicle"] == true
        val vehicleModelTag = firstNonBlankString(data, "vehicleModelTag", "vehicle_model_tag", "modelTag")
        
        // The tag uses the same normaliser as free text, so "20ft" yields "20 ft", and an
        // unrecognised tag counts as absent.
        val normalizedModelTag = vehicleModelTag.takeIf { it.isNotBlank() }?.let { normalizeFeetOrNull(it) }
        
        val feetSizeNum = extractLong(data["feetSize"], data["feet_size"])?.toInt()
        
        if (isPickup && feetSizeNum != null && feetSizeNum > 0) {
            // A literal "Pickup" tag adds nothing; only actual model names (Dost, Bada Dost, etc.) replace the label
            val modelLabel = normalizedModelTag?.takeUnless { it.equals("Pickup", ignoreCase = true) } ?: "Pickup"
            return "$modelLabel • $feetSizeNum ft"
        }
        if (normalizedModelTag != null) return normalizedModelTag
        if (isPickup) return "Pickup"

        // ── Structured feet extraction ─────────────────────────────────────────
        val feetSizeValues = listOf(
            "feetSize", "feet_size", "feet", "truckSize", "truck_size", "vehicleSize", "vehicle_size", 
            "truckLength", "truckFeet", "vehicleFeet", "size"
        )
        for (key in feetSizeValues) {
            val raw = data[key] ?: continue
            if (raw == JSONObject.NULL) continue
            val str = raw.toString().trim()
            if (str.isEmpty() || str.equals("null", ignoreCase = true)) continue
            // Skip zero or negative numeric values — they are meaningless placeholders
            if (str.toDoubleOrNull()?.let { it <= 0.0 } == true) continue
            // normalizeFeet returns unrecognised text unchanged, so "Large" is returned as is; a
            // literal "0 ft" passes through the same way, so the next line excludes it.
            val normalized = normalizeFeet(str)
            if (normalized.isNotBlank() && normalized != "0 ft") return normalized
        }

        // ── Vehicle model names in text ─────────────────────────────────────────
        val vehicleNames = listOf(
            "vehicleModel", "vehicle_model", "truck", "vehicle", "vehicleType", "truckType"
        )
        // Only a recognised model name or a 6 to 50 feet value counts; any other text moves on to
        // the next key.
        for (key in vehicleNames) {
            val str = stringOrBlank(data, key)
            if (str.isNotEmpty()) {
                normalizeFeetOrNull(str)?.let { return it }
            }
        }

        // ── Fallback: scan any free-text fields for feet mentions ───────────────
        val freeTextKeys = listOf("rawMessageNote", "title", "text", "message", "rawText", "materialType")
        for (key in freeTextKeys) {
            val str = stringOrBlank(data, key)
            if (str.isEmpty()) continue
            normalizeFeetOrNull(str)?.let { return it }
        }

        // ── Safe default for all shared group feed posts ────────────────────────
        return "20 ft"
    }

    /**
     * Never returns null: empty input gives "20 ft" and unrecognised text comes back trimmed.
     */
    internal fun normalizeFeet(raw: String): String {
        val cleaned = raw.trim()
        if (cleaned.isEmpty()) return "20 ft"
        return normalizeFeetOrNull(cleaned) ?: cleaned
    }

    /**
     * Model names are checked before numbers, so "Dost 20ft" gives "Dost"; returns null when
     * neither a model nor a value of 6 to 50 is found.
     */
    private fun normalizeFeetOrNull(raw: String): String? {
        val cleaned = raw.trim()
        if (cleaned.isEmpty() || cleaned.equals("null", ignoreCase = true)) return null
        val lower = cleaned.lowercase()
        
        // Known vehicle model names
        when {
            // "bada dost" is tested before plain "dost", so the longer name is not reduced to
            // "Dost".
            lower.contains(Regex("\\bbada\\s*dost\\b")) -> return "Bada Dost"
            lower.contains(Regex("\\b(?:tata\\s*)?intra\\b")) -> return "Tata Intra"
            lower.contains(Regex("\\b(?:tata\\s*)?ace\\b")) || lower.contains(Regex("\\bchota\\s*hathi\\b")) -> return "Tata Ace"
            lower.contains(Regex("\\bdost\\b")) -> return "Dost"
            lower.contains(Regex("\\bpickup\\b")) || lower.contains(Regex("\\bpick\\s*up\\b")) -> return "Pickup"
            lower.contains(Regex("\\bbolero\\b")) -> return "Bolero"
        }

        // One- or two-digit number between 6 and 50 with a feet unit, e.g. "20ft", "40 feet",
        // else a standalone one, e.g. "32"
        val numericMatch = NUMERIC_FEET_REGEX.find(cleaned) ?: Regex("""\b(\d{1,2})\b""").find(cleaned)
        // Only the first match is tested: in "2 trucks 32" the standalone search finds "2", which
        // is out of range, so null is returned.
        val feetValue = numericMatch?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (feetValue != null && feetValue in 6..50) {
            // The suffix tests are plain substring checks on the lowercased text, in this order,
            // so "32 ft sxl" gives "32 ft SXL".
            val suffix = when {
                lower.contains("sxl") -> " SXL"
                lower.contains("mxl") -> " MXL"
                lower.contains("hq") -> " HQ"
                else -> ""
            }
            return "$feetValue ft$suffix"
        }

        return null
    }

    /**
     * Underscores become spaces first, and refrigerated terms are tested before plain container
     * terms. So "reefer container" gives "A/C Container", "closed_body" gives "Container", and
     * empty or unknown text gives "Open Vehicle".
     */
    internal fun normalizeBodyType(raw: String): String {
        val normalized = raw.trim().lowercase().replace('_', ' ')
        return when {
            normalized.contains("a/c") ||
                normalized.contains("ac container") ||
                normalized.contains("reefer") ||
                normalized.contains("chiller") ||
                normalized.contains("cold") -> "A/C Container"
            normalized.contains("container") ||
                normalized.contains("closed") -> "Container"
            else -> "Open Vehicle"
        }
    }
}
