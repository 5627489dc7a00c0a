package com.veltedor.habits

import android.appwidget.AppWidgetManager
import android.content.Context
import app.widget.model.WidgetConfig
import com.veltedor.habits.widget.HabitsAppWidgetProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.WidgetStoreProvider

/** Jobs 1-6: the widget channel as the Flutter side calls it, through the handler MainActivity registered. */
@RunWith(RobolectricTestRunner::class)
class WidgetChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity

    /** What the handler answered. */
    class Answer : MethodChannel.Result {
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode }
        override fun notImplemented() { notImplemented = true }
    }

    @Before
    fun startApp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun call(method: String, vararg args: Pair<String, Any>): Answer {
        val answer = Answer()
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .send("com.veltedor.habits/widget", MethodCall(method, mapOf(*args)), answer)
        return answer
    }

    private fun placeWidget(): Int =
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(HabitsAppWidgetProvider::class.java, R.layout.widget)

    @Test
    fun cleanupRemovesOnlyListDataThatNoConfigPointsAt() {
        prefs.edit()
            .putString("widget_configs", """[{"widgetId":1,"listId":10}]""")
            .putString("widget_data_10", """{"listId":10}""")
            .putString("widget_data_20", """{"listId":20}""")
            .putString("widget_data_x", "kept")
            .commit()
        assertEquals(1, call("cleanupOrphanedData").value)
        assertTrue(prefs.contains("widget_data_10"))
        assertFalse(prefs.contains("widget_data_20"))
        assertTrue(prefs.contains("widget_data_x"))
    }

    @Test
    fun checkWidgetExistsAnswersForPlacedWidgetsAndRejectsAMissingId() {
        val widgetId = placeWidget()
        assertEquals(true, call("checkWidgetExists", "widgetId" to widgetId).value)
        assertEquals(false, call("checkWidgetExists", "widgetId" to widgetId + 1).value)
        assertEquals("INVALID_ARGUMENTS", call("checkWidgetExists").error)
    }

    @Test
    fun updateWidgetSendsTheUpdateToTheProvider() {
        val widgetId = placeWidget()
        assertNull(call("updateWidget", "widgetId" to widgetId).error)
        val update = shadowOf(app).broadcastIntents.last()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.action)
        assertEquals(HabitsAppWidgetProvider::class.java.name, update.component!!.className)
        assertEquals(listOf(widgetId), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
        assertEquals("INVALID_ARGUMENTS", call("updateWidget").error)
    }

    @Test
    fun completeWidgetConfigurationReplacesTheConfigAndAnnouncesIt() {
        call("completeWidgetConfiguration", "widgetId" to 5, "listId" to 10)
        val answer = call("completeWidgetConfiguration", "widgetId" to 5, "listId" to 11)
        assertNull(answer.error)
        assertEquals(listOf(WidgetConfig(5, 11)), WidgetStoreProvider.get(app).getAllConfigs())
        val actions = shadowOf(app).broadcastIntents.map { it.action }
        assertEquals(listOf(AppWidgetManager.ACTION_APPWIDGET_UPDATE, "com.veltedor.habits.WIDGET_CONFIGURED"), actions.takeLast(2))
        assertEquals(5, shadowOf(app).broadcastIntents.last().getIntExtra("widgetId", -1))
        assertEquals("INVALID_ARGUMENTS", call("completeWidgetConfiguration", "widgetId" to 5).error)
        assertEquals("INVALID_ARGUMENTS", call("completeWidgetConfiguration", "listId" to 11).error)
    }

    @Test
    fun requestPinWidgetAsksTheLauncherOnlyWhereItCan() {
        val manager = AppWidgetManager.getInstance(app)
        assertEquals("NOT_SUPPORTED", call("requestPinWidget").error)
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        assertEquals(true, call("requestPinWidget").value)
    }

    @Test
    fun anotherMethodIsNotImplemented() {
        assertTrue(call("unknownMethod").notImplemented)
    }
}
