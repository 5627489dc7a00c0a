package com.veltedor.habits.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.veltedor.habits.R
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.WidgetStoreProvider

/** Jobs 12-14: the placed widget's rows, a tap on a row, the daily check. */
@RunWith(RobolectricTestRunner::class)
class HabitsWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    private val manager = AppWidgetManager.getInstance(app)

    /** Today and another day, Monday as 1 to Sunday as 7. */
    private val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK).let { if (it == Calendar.SUNDAY) 7 else it - 1 }
    private val otherDay = today % 7 + 1

    @Before
    fun useTestWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun item(id: Int, title: String, checked: Boolean, schedule: String) =
        """{"elementId":$id,"listId":10,"title":"$title","subtitle":"","isChecked":$checked,"isAvailable":true,"schedule":"$schedule"}"""

    /** Writes the list and the widget's config as the Flutter side does, then places the widget. */
    private fun placeWidgetShowing(vararg items: String): Int {
        prefs.edit().putString("widget_data_10", """{"listId":10,"listName":"Daily","items":[${items.joinToString(",")}]}""").commit()
        val widgetId = shadowOf(manager).createWidget(HabitsAppWidgetProvider::class.java, R.layout.widget)
        val configs = WidgetStoreProvider.get(app).getAllConfigs().map { """{"widgetId":${it.widgetId},"listId":${it.listId}}""" }
        prefs.edit().putString("widget_configs", (configs + """{"widgetId":$widgetId,"listId":10}""").joinToString(",", "[", "]")).commit()
        return widgetId
    }

    @Test
    fun aPlacedWidgetShowsTodaysRowsWithTheirBoxes() {
        val widgetId = placeWidgetShowing(
            item(1, "Run", false, "$otherDay"),
            item(2, "Read", true, "$otherDay,$today"),
            item(3, "Stretch", false, "$today")
        )
        val intent = Intent(app, HabitsWidgetService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val factory = Robolectric.setupService(HabitsWidgetService::class.java).onGetViewFactory(intent)
        factory.onCreate()
        val rows = (0 until factory.count).map { factory.getViewAt(it).apply(app, FrameLayout(app)) }
        assertEquals(listOf("Read", "Stretch"), rows.map { it.requireViewById<TextView>(R.id.habit_title).text.toString() })
        assertEquals(
            listOf(R.drawable.ic_checkbox_checked, R.drawable.ic_checkbox_outline),
            rows.map { shadowOf(it.requireViewById<ImageView>(R.id.habit_checkbox).drawable).createdFromResId }
        )
    }

    @Test
    fun aTapTogglesTheStoredItemAndRecordsAPendingChange() {
        val widgetId = placeWidgetShowing(item(1, "Run", false, "$otherDay"), item(2, "Read", false, "$today"))
        // What the row's fill-in intent adds to the provider's template: "Read" is today's row 0.
        app.sendBroadcast(Intent(app, HabitsAppWidgetProvider::class.java)
            .setAction(HabitsAppWidgetProvider.ACTION_TOGGLE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            .putExtra("clickType", "checkbox").putExtra("itemId", 2).putExtra("itemPosition", 0).putExtra("isChecked", false))
        shadowOf(Looper.getMainLooper()).idle()
        val store = WidgetStoreProvider.get(app)
        assertEquals(listOf(false, true), store.getWidgetData(10)!!.items!!.map { it.isChecked })
        assertEquals(listOf(2 to true), store.getPendingChanges(10).map { it.itemId to it.isChecked })
    }

    @Test
    fun theDailyCheckRefreshesAllWidgetsOnANewDayAndThenOnlyStuckOnes() {
        val first = placeWidgetShowing(item(1, "Run", false, "$today"))
        val second = placeWidgetShowing(item(1, "Run", false, "$today"))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("widget_day_check").get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val broadcasts = shadowOf(app).broadcastIntents

        // The check ran once when the widget was placed; the next run falls on a new day.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        prefs.edit().putInt("last_widget_check_day", 20000101).commit()
        broadcasts.clear()
        driver.setPeriodDelayMet(work.id)
        assertEquals(listOf("es.antonborri.home_widget.action.BACKGROUND"), broadcasts.map { it.action })
        assertEquals("habitwidget://daycheck", broadcasts[0].dataString)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(first, second), broadcasts[1].getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())

        // Later the same day: only a widget whose list lost its name is refreshed.
        prefs.edit()
            .putString("widget_configs", """[{"widgetId":$first,"listId":11},{"widgetId":$second,"listId":10}]""")
            .putString("widget_data_11", """{"listId":11,"listName":"Other","items":[]}""")
            .putString("widget_data_10", """{"listId":10,"items":[]}""")
            .commit()
        broadcasts.clear()
        driver.setPeriodDelayMet(work.id)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(second), broadcasts.last().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
        assertEquals(2, broadcasts.size)
    }
}
