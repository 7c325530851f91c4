/*
 * Stores the user's preferred load filters (cities, states, feet sizes and body type) in one
 * private SharedPreferences file and checks loads against them. Each set is trimmed and stripped
 * of blank entries both when saved and when loaded, and states are also uppercased. This lets
 * matchesPreferences compare saved values without normalizing them again. loadSavedFilterState and
 * matchesSavedPreferences read all four keys on each call. Saves use apply, which returns before
 * the write reaches disk.
 */
package com.example.data

import android.content.Context

object PreferredFiltersStore {
    /**
     * Renaming any of these keys leaves values already stored under the old name unread. Loads
     * then fall back to their empty or "ALL" defaults.
     */
    private const val PREFS_NAME = "load_market_preferred_filters"
    private const val KEY_PREFERRED_CITIES = "preferred_cities_set"
    private const val KEY_PREFERRED_STATES = "preferred_states_set"
    private const val KEY_PREFERRED_FEET = "preferred_feet_set"
    private const val KEY_PREFERRED_BODY = "preferred_body_type"

    fun loadPreferredCities(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key gives the empty default. Trimming and dropping blanks here also cleans
        // entries that were written without going through savePreferredCities.
        return prefs.getStringSet(KEY_PREFERRED_CITIES, emptySet())?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
    }

    fun savePreferredCities(context: Context, cities: Set<String>) {
        // Normalizing before toSet merges entries that differ only by surrounding spaces; for
        // example {" Pune", "Pune "} is stored as {"Pune"}.
        val clean = cities.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY_PREFERRED_CITIES, clean)
            .apply()
    }

    fun loadPreferredStates(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // States are uppercased on read as well as on write, so matchesPreferences can compare
        // them directly against the load's uppercased states.
        return prefs.getStringSet(KEY_PREFERRED_STATES, emptySet())?.map { it.trim().uppercase() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
    }

    fun savePreferredStates(context: Context, states: Set<String>) {
        // For example {"ab ", "AB"} collapses to the single entry {"AB"}.
        val clean = states.map { it.trim().uppercase() }.filter { it.isNotEmpty() }.toSet()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY_PREFERRED_STATES, clean)
            .apply()
    }

    fun loadPreferredFeet(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getStringSet(KEY_PREFERRED_FEET, emptySet())?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
    }

    fun savePreferredFeet(context: Context, feet: Set<String>) {
        val clean = feet.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY_PREFERRED_FEET, clean)
            .apply()
    }

    fun loadPreferredBodyType(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // "ALL" means no body-type filter. matchesPreferences and
        // SharedFilterState.hasActiveFilter both test for that exact string.
        return prefs.getString(KEY_PREFERRED_BODY, "ALL") ?: "ALL"
    }

    fun savePreferredBodyType(context: Context, bodyType: String) {
        // The value is stored exactly as given, with no trimming or case folding, so it must equal
        // vehicleType exactly for matchBody to pass.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_PREFERRED_BODY, bodyType)
            .apply()
    }

    fun loadSavedFilterState(context: Context): SharedFilterState {
        // The search query is not persisted, so a restored state always starts with an empty
        // query.
        return SharedFilterState(
            searchQuery = "",
            selectedFeet = loadPreferredFeet(context),
            selectedBodyType = loadPreferredBodyType(context),
            selectedStates = loadPreferredStates(context),
            selectedCities = loadPreferredCities(context)
        )
    }

    /**
     * All four preferences are reread on every call, so checking a list this way reads them again
     * for each load.
     */
    fun matchesSavedPreferences(context: Context, load: LoadListing): Boolean {
        val savedCities = loadPreferredCities(context)
        val savedStates = loadPreferredStates(context)
        val savedFeet = loadPreferredFeet(context)
        val savedBody = loadPreferredBodyType(context)

        return matchesPreferences(load, savedCities, savedStates, savedFeet, savedBody)
    }

    /**
     * Every non-empty criterion must pass, and every empty one passes automatically. For example,
     * cities={"Pune"} with nothing else saved matches any load whose city or district at either
     * end is Pune.
     */
    fun matchesPreferences(
        load: LoadListing,
        cities: Set<String>,
        states: Set<String>,
        feet: Set<String>,
        bodyType: String
    ): Boolean {
        // Without any saved preference nothing counts as a match
        if (cities.isEmpty() && states.isEmpty() && feet.isEmpty() && bodyType == "ALL") return false

        // Any match check for city
        val matchCity = if (cities.isNotEmpty()) {
            // The comparison ignores case and checks both ends' city and district fields, so a
            // saved name can match a district as well as a city.
            cities.any { cityName ->
                load.loadingCity.equals(cityName, ignoreCase = true) ||
                load.unloadingCity.equals(cityName, ignoreCase = true) ||
                load.loadingDistrict.equals(cityName, ignoreCase = true) ||
                load.unloadingDistrict.equals(cityName, ignoreCase = true)
            }
        } else true

        // Loading or unloading state must be among the saved states
        val matchState = if (states.isNotEmpty()) {
            // Saved states are already uppercase, so only the load side is folded. The load's
            // states are not trimmed.
            states.contains(load.loadingState.uppercase()) || states.contains(load.unloadingState.uppercase())
        } else true

        // Any match check for feet
        val matchFeet = if (feet.isNotEmpty()) {
            feet.any { feetThreshold ->
                val numTarget = Regex("\\d+").find(feetThreshold)?.value
                val numLoad = Regex("\\d+").find(load.feet)?.value
                if (numTarget != null && numLoad != null) {
                    numTarget == numLoad
                } else {
                    // This text fallback applies when either side has no digits. Because every
                    // string contains the empty string, an empty load.feet matches any such
                    // threshold.
                    load.feet.equals(feetThreshold, ignoreCase = true) ||
                    load.feet.contains(feetThreshold, ignoreCase = true) ||
                    feetThreshold.contains(load.feet, ignoreCase = true)
                }
            }
        } else true

        // Body type matching
        val matchBody = bodyType == "ALL" || load.vehicleType == bodyType

        return matchCity && matchState && matchFeet && matchBody
    }
}
