package com.veltedor.habits

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 16-18: scheduled notifications, their buttons and dismissal, cancelAll2. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun useTestWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun schedule(tag: String) = NotificationController.scheduleNotification(
        app, tag, "Reminders", "Daily reminders", "Time to mark your habits", "Mark", "Later", "Habits", 3600
    )

    private fun tasks(tag: String): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosByTag(NotificationTask.getWorkTag(tag)).get()
            .filter { it.state == WorkInfo.State.ENQUEUED }

    private fun input(task: WorkInfo) =
        WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(task.id.toString())!!.input

    /** Schedules the notification and lets its delay pass. */
    private fun show(tag: String): Notification {
        schedule(tag)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(tasks(tag).single().id)
        return notifications.getNotification(NotificationController.getNotificationId(tag))
    }

    private fun analyticsEvents() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun theDailyNotificationIsShownAfterItsDelayAndSchedulesTheNext() {
        schedule("dailyNotification")
        val task = tasks("dailyNotification").single()
        assertEquals(3_600_000L, task.initialDelayMillis)
        assertTrue(notifications.allNotifications.isEmpty())
        val firstInput = input(task)

        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(task.id)
        val shown = notifications.allNotifications.single()
        assertEquals("Habits", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Time to mark your habits", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Mark", "Later"), shown.actions.map { it.title.toString() })
        assertEquals(listOf("show__ntf_time_to_mark"), analyticsEvents())
        val next = tasks("dailyNotification").single()
        assertTrue(next.id != task.id)
        assertEquals(firstInput, input(next))
    }

    @Test
    fun theWeeklyNotificationIsShownOnce() {
        show("weeklyNotification")
        assertTrue(tasks("weeklyNotification").isEmpty())
    }

    @Test
    fun aTapOpensTheApp() {
        show("dailyNotification").contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(103, opened.getIntExtra("extra_mode", -1))
        assertEquals("dailyNotification", opened.getStringExtra("extra_tag"))
    }

    @Test
    fun theCancelButtonRemovesTheNotificationAndLogsIt() {
        show("dailyNotification").actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals("click__ntf_time_to_mark_cancel", analyticsEvents().last())
    }

    @Test
    fun eachShownNotificationKeepsItsOwnTag() {
        show("dailyNotification")
        val weekly = show("weeklyNotification")
        weekly.actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1001), notifications.activeNotifications.map { it.id })
        assertEquals("click__ntf_weekly_stats_cancel", analyticsEvents().last())
    }

    @Test
    fun aDismissalReachesTheReceiverWhichLogsNothing() {
        show("weeklyNotification").deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(analyticsEvents().isEmpty())
    }

    @Test
    fun cancelAll2RemovesEveryNotification() {
        show("dailyNotification")
        show("weeklyNotification")
        NotificationController.cancelAll2(app)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
