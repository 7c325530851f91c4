package com.example.ui.screens

import androidx.compose.runtime.MutableState

// Paired getter and setter helpers for the screen's form state, plus a reset routine that
// writes the default values back into that state.

private fun getActivePicker(activePicker: MutableState<PickerTarget>): PickerTarget = activePicker.value
private fun setActivePicker(activePicker: MutableState<PickerTarget>, value: PickerTarget) { activePicker.value = value }
private fun getLoadingCity(loadingCity: MutableState<String>): String = loadingCity.value
private fun setLoadingCity(loadingCity: MutableState<String>, value: String) { loadingCity.value = value }
private fun getLoadingDistrict(loadingDistrict: MutableState<String>): String = loadingDistrict.value
private fun setLoadingDistrict(loadingDistrict: MutableState<String>, value: String) { loadingDistrict.value = value }
private fun getLoadingState(loadingState: MutableState<String>): String = loadingState.value
private fun setLoadingState(loadingState: MutableState<String>, value: String) { loadingState.value = value }
private fun getLoadingLat(loadingLat: MutableState<Double?>): Double? = loadingLat.value
private fun setLoadingLat(loadingLat: MutableState<Double?>, value: Double?) { loadingLat.value = value }
private fun getLoadingLng(loadingLng: MutableState<Double?>): Double? = loadingLng.value
private fun setLoadingLng(loadingLng: MutableState<Double?>, value: Double?) { loadingLng.value = value }

private fun getUnloadingCity(unloadingCity: MutableState<String>): String = unloadingCity.value
private fun setUnloadingCity(unloadingCity: MutableState<String>, value: String) { unloadingCity.value = value }
private fun getUnloadingDistrict(unloadingDistrict: MutableState<String>): String = unloadingDistrict.value
private fun setUnloadingDistrict(unloadingDistrict: MutableState<String>, value: String) { unloadingDistrict.value = value }
private fun getUnloadingState(unloadingState: MutableState<String>): String = unloadingState.value
private fun setUnloadingState(unloadingState: MutableState<String>, value: String) { unloadingState.value = value }
private fun getUnloadingLat(unloadingLat: MutableState<Double?>): Double? = unloadingLat.value
private fun setUnloadingLat(unloadingLat: MutableState<Double?>, value: Double?) { unloadingLat.value = value }
private fun getUnloadingLng(unloadingLng: MutableState<Double?>): Double? = unloadingLng.value
private fun setUnloadingLng(unloadingLng: MutableState<Double?>, value: Double?) { unloadingLng.value = value }

private fun getTripKmText(tripKmText: MutableState<String>): String = tripKmText.value
private fun setTripKmText(tripKmText: MutableState<String>, value: String) { tripKmText.value = value }
private fun getShowManualKm(showManualKm: MutableState<Boolean>): Boolean = showManualKm.value
private fun setShowManualKm(showManualKm: MutableState<Boolean>, value: Boolean) { showManualKm.value = value }

private fun getVehicleType(vehicleType: MutableState<String>): String = vehicleType.value
private fun setVehicleType(vehicleType: MutableState<String>, value: String) { vehicleType.value = value }
private fun getFeet(feet: MutableState<String>): String = feet.value
private fun setFeet(feet: MutableState<String>, value: String) { feet.value = value }
private fun getWeightTonsText(weightTonsText: MutableState<String>): String = weightTonsText.value
private fun setWeightTonsText(weightTonsText: MutableState<String>, value: String) { weightTonsText.value = value }
private fun getTripFareText(tripFareText: MutableState<String>): String = tripFareText.value
private fun setTripFareText(tripFareText: MutableState<String>, value: String) { tripFareText.value = value }

private fun getMaterialType(materialType: MutableState<String>): String = materialType.value
private fun setMaterialType(materialType: MutableState<String>, value: String) { materialType.value = value }
private fun getShowCustomMaterial(showCustomMaterial: MutableState<Boolean>): Boolean = showCustomMaterial.value
private fun setShowCustomMaterial(showCustomMaterial: MutableState<Boolean>, value: Boolean) { showCustomMaterial.value = value }

private fun getPickupDate(pickupDate: MutableState<String>): String = pickupDate.value
private fun setPickupDate(pickupDate: MutableState<String>, value: String) { pickupDate.value = value }
private fun getPickupTime(pickupTime: MutableState<String>): String = pickupTime.value
private fun setPickupTime(pickupTime: MutableState<String>, value: String) { pickupTime.value = value }
private fun getIsInOneHourSelected(isInOneHourSelected: MutableState<Boolean>): Boolean = isInOneHourSelected.value
private fun setIsInOneHourSelected(isInOneHourSelected: MutableState<Boolean>, value: Boolean) { isInOneHourSelected.value = value }
private fun getShowLightDatePicker(showLightDatePicker: MutableState<Boolean>): Boolean = showLightDatePicker.value
private fun setShowLightDatePicker(showLightDatePicker: MutableState<Boolean>, value: Boolean) { showLightDatePicker.value = value }

private fun getPosterName(posterName: MutableState<String>): String = posterName.value
private fun setPosterName(posterName: MutableState<String>, value: String) { posterName.value = value }
private fun getContactPhone(contactPhone: MutableState<String>): String = contactPhone.value
private fun setContactPhone(contactPhone: MutableState<String>, value: String) { contactPhone.value = value }
private fun getSecondaryPhone(secondaryPhone: MutableState<String>): String = secondaryPhone.value
private fun setSecondaryPhone(secondaryPhone: MutableState<String>, value: String) { secondaryPhone.value = value }
private fun getGpsLoading(gpsLoading: MutableState<Boolean>): Boolean = gpsLoading.value
private fun setGpsLoading(gpsLoading: MutableState<Boolean>, value: Boolean) { gpsLoading.value = value }
private fun getResolvingLocation(resolvingLocation: MutableState<Boolean>): Boolean = resolvingLocation.value
private fun setResolvingLocation(resolvingLocation: MutableState<Boolean>, value: Boolean) { resolvingLocation.value = value }

/**
 * Callers must pass both strings already formatted, because they are stored as they are, with no
 * parsing. State this routine doesn't take, such as activePicker, showLightDatePicker, gpsLoading
 * and resolvingLocation, is left unchanged by a reset.
 */
private fun resetForm(
    todayStr: String,
    oneHourLaterStr: String,
    loadingCity: MutableState<String>,
    loadingDistrict: MutableState<String>,
    loadingState: MutableState<String>,
    loadingLat: MutableState<Double?>,
    loadingLng: MutableState<Double?>,
    unloadingCity: MutableState<String>,
    unloadingDistrict: MutableState<String>,
    unloadingState: MutableState<String>,
    unloadingLat: MutableState<Double?>,
    unloadingLng: MutableState<Double?>,
    tripKmText: MutableState<String>,
    showManualKm: MutableState<Boolean>,
    vehicleType: MutableState<String>,
    feet: MutableState<String>,
    weightTonsText: MutableState<String>,
    tripFareText: MutableState<String>,
    materialType: MutableState<String>,
    showCustomMaterial: MutableState<Boolean>,
    pickupDate: MutableState<String>,
    pickupTime: MutableState<String>,
    isInOneHourSelected: MutableState<Boolean>,
    secondaryPhone: MutableState<String>
) {
    // The loading city, district and state are cleared together with the coordinates below.
    // Clearing only some of them would leave stale values paired with an empty place.
    setLoadingCity(loadingCity, "")
    setLoadingDistrict(loadingDistrict, "")
    setLoadingState(loadingState, "")
    // Coordinates go back to null, not zero. Code reading them can then tell "no location chosen"
    // apart from a real point at 0.0, 0.0.
    setLoadingLat(loadingLat, null)
    setLoadingLng(loadingLng, null)

    // Unloading fields follow the same rule as the loading ones: all three names are emptied and
    // both coordinates become null.
    setUnloadingCity(unloadingCity, "")
    setUnloadingDistrict(unloadingDistrict, "")
    setUnloadingState(unloadingState, "")
    setUnloadingLat(unloadingLat, null)
    setUnloadingLng(unloadingLng, null)

    // The distance text is emptied and its manual-entry toggle is turned off in the same step.
    // This keeps a cleared value from sitting in a hidden field.
    setTripKmText(tripKmText, "")
    setShowManualKm(showManualKm, false)
    // Vehicle type, length and material get fixed labels rather than empty strings, so after a
    // reset they are never blank. A changed label here must match exactly, including the space in
    // "20 ft".
    setVehicleType(vehicleType, "Open Vehicle")
    setFeet(feet, "20 ft")
    setWeightTonsText(weightTonsText, "")
    setTripFareText(tripFareText, "")
    setMaterialType(materialType, "General Freight")
    // Turning off custom material only makes sense once materialType holds a default label, which
    // is why this follows the line above.
    setShowCustomMaterial(showCustomMaterial, false)

    // Date and time are taken from the caller's strings. A reset therefore reflects whatever "now"
    // the caller computed, not a fixed default.
    setPickupDate(pickupDate, todayStr)
    setPickupTime(pickupTime, oneHourLaterStr)
    // This flag is set to true alongside a pickup time of one hour later, so the flag and the time
    // always agree after a reset.
    setIsInOneHourSelected(isInOneHourSelected, true)
    // Only the secondary phone is cleared among the contact fields.
    setSecondaryPhone(secondaryPhone, "")
    // posterName and contactPhone are left as they are
}
