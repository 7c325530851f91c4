package com.example

import android.os.Looper
import devicescreen.DeviceScreen
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts Load Market the way its users run it (README, "Start"): the shared-feed server on the
 * loopback URL the app is configured with (seeded from the file named by -Dseed), then MainActivity
 * under Robolectric, shown by the device-screen stand-in until its window is closed. Not a test:
 * `start.sh` runs it through [main].
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val feedUrl = RuntimeEnvironment.getApplication().getString(R.string.shared_rtdb_loads_url)
        com.example.rtdb.main(listOfNotNull(feedUrl, System.getProperty("seed")).toTypedArray())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var last = System.currentTimeMillis()
        // The main looper is paused: each frame runs its due work, its clock kept to the wall clock.
        DeviceScreen.run(controller.get().composeContent!!, File("target/first-screen.png")) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
        }
        controller.pause().stop().destroy()
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
