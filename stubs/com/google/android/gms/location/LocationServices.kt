// Stand-in for Google Play services' fused location API (play-services-location is an AAR, and the
// fused provider is a device service): it answers with the newest last known fix of Android's
// LocationManager providers (on a test run, what Robolectric's ShadowLocationManager was given).
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    /** The newest fix any enabled provider holds, or null when none has one. */
    val lastLocation: Task<Location?>
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return Tasks.forResult(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        }

    /** There is no live fix to wait for here: answers as lastLocation, or cancelled once the token is. */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken): Task<Location?> =
        if (cancellationToken.isCancellationRequested()) TaskCompletionSource<Location?>().also { it.trySetCanceled() }.task else lastLocation
}
