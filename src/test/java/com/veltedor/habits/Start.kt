package com.veltedor.habits

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app: launches MainActivity under Robolectric from the app's launcher intent and says
 * which channels it registered. Not a test (mvn test skips it): run it with
 * `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val channels = (activity as MainActivity).flutterEngine!!.dartExecutor.binaryMessenger.channels
        println("${launch.component!!.className} started; channels registered: ${channels.joinToString()}")
    }
}
