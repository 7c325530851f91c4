/*
 * Sends each matching load two ways: to an in-app stream and, when the app may post notifications,
 * to a system notification that opens the launcher activity. The stream gets the load first, so
 * the popup path works even without the notification permission. The channel is created again on
 * every call, and the notification id comes from the load id.
 */
package com.example.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.example.R
import com.example.data.LoadListing
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Posts "matching load" notifications and hands each load to the in-app popup
 * (the view model collects [matchingLoads] with MatchingLoadPopupCollector).
 */
object MatchingLoadNotifier {
    private const val CHANNEL_ID = "matching_loads"

    /**
     * One buffer slot with DROP_OLDEST means tryEmit never fails; a slow collector sees only the
     * newest load, and with no collector the load is dropped.
     */
    private val _matchingLoads = MutableSharedFlow<LoadListing>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val matchingLoads: SharedFlow<LoadListing> = _matchingLoads.asSharedFlow()

    /** POST_NOTIFICATIONS is a runtime permission only from API 33. */
    fun hasPostNotificationPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun notifyMatchingLoad(context: Context, load: LoadListing) {
        _matchingLoads.tryEmit(load)
        if (!hasPostNotificationPermission(context)) return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Matching loads", NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                // The pattern is in milliseconds: wait 0, vibrate 400, pause 200, vibrate 400.
                vibrationPattern = longArrayOf(0L, 400L, 200L, 400L)
            }
        )
        // The launcher intent opens MainActivity, bringing an existing task to the front.
        val openApp = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent; FLAG_IMMUTABLE is required from API 31.
        val contentIntent = PendingIntent.getActivity(
            context, 0, openApp, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The content text is trimmed, so an empty feet value leaves no leading space: " Open •
        // ₹5000" becomes "Open • ₹5000".
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_brand_m_logo)
            .setContentTitle("Matching load: ${load.loadingCity} → ${load.unloadingCity}")
            .setContentText("${load.feet} ${load.vehicleType} • ₹${load.tripFare}".trim())
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        // Using the hash of the load id as the notification id makes a repeat alert for the same
        // load replace the earlier one.
        manager.notify(load.id.hashCode(), notification)
    }
}
