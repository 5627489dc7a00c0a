/*
 * Keeps the HabitsAppWidgetProvider home-screen widgets current from a WorkManager worker. Each
 * run first refreshes only the widgets whose stored list data is missing or incomplete. It then
 * refreshes every widget once per calendar day, keeping the last checked day in SharedPreferences.
 * A refresh sends a broadcast to the home_widget background receiver and, one second later, an
 * APPWIDGET_UPDATE broadcast for the chosen ids. The helpers catch and log their own exceptions,
 * so only failures in doWork itself or in updateAllWidgets make the run return failure.
 */
package com.veltedor.habits.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import es.antonborri.home_widget.HomeWidgetBackgroundReceiver
import java.util.Calendar
import store.WidgetStoreProvider

class WidgetDayCheckWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        try {
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH is 0-based, so one is added.
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // Month and day each take two decimal digits, so the value reads as the digits
            // YYYYMMDD and changes with every calendar day.
            val currentDayInt = year * 10000 + month * 100 + day
            
            // PERIODIC TASK 1: Detect Stuck Widgets
            // A widget is stuck when it points to a list whose data is missing or incomplete;
            // such widgets get refreshed right away.
            checkStuckWidgets()
            
            // PERIODIC TASK 2: Day Check
            val lastUpdatedDay = prefs.getInt("last_widget_check_day", 0)
            // The default of 0 never equals a real day, so the first run always refreshes all
            // widgets. On a new day, a stuck widget can be refreshed twice, once above and once
            // here.
            if (lastUpdatedDay != currentDayInt) {
                // The day is stored before the refresh runs, and apply() writes it to disk
                // asynchronously.
                prefs.edit().putInt("last_widget_check_day", currentDayInt).apply()
                updateAllWidgets()
            }
            
            return Result.success()
        } catch (e: Exception) {
            Log.e("HabitsWidget", "WidgetDayCheckWorker failed", e)
            return Result.failure()
        }
    }

    private fun checkStuckWidgets() {
        try {
            val store = WidgetStoreProvider.get(context)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val thisWidget = ComponentName(context, HabitsAppWidgetProvider::class.java)
            val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
            
            if (allWidgetIds.isEmpty()) return

            val corruptOrEmptyWidgets = mutableListOf<Int>()
            
            for (widgetId in allWidgetIds) {
                val config = store.findWidgetConfig(widgetId)
                // Widgets with no config map to -1 and are skipped, so they are never counted as
                // stuck.
                val listId = config?.listId ?: -1
                
                if (listId != -1) {
                    val data = store.getWidgetData(listId)
                    // A widget is "stuck" if its list has no data, or the data lacks a name or items
                    if (data == null || data.listName == null || data.items == null) {
                        corruptOrEmptyWidgets.add(widgetId)
                    }
                }
            }

            if (corruptOrEmptyWidgets.isNotEmpty()) {
                // Refresh only the stuck widgets
                refreshWidgets(corruptOrEmptyWidgets.toIntArray())
            }
        } catch (e: Exception) {
            Log.e("HabitsWidget", "Failed to check for stuck widgets", e)
        }
    }

    private fun updateAllWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val thisWidget = ComponentName(context, HabitsAppWidgetProvider::class.java)
        val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
        
        if (allWidgetIds.isEmpty()) return
        
        refreshWidgets(allWidgetIds)
    }

    private fun refreshWidgets(appWidgetIds: IntArray) {
        try {
            // Background data refresh through the home_widget background receiver
            val uri = Uri.parse("habitwidget://daycheck")
            
            // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses the same
            // PendingIntent, replacing its contents with this intent.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, HomeWidgetBackgroundReceiver::class.java).also {
                    it.data = uri
                    it.action = "es.antonborri.home_widget.action.BACKGROUND"
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            pendingIntent.send()
            
            // UI Refresh (Targeted to specific involved widgets)
            val updateIntent = Intent(context, HabitsAppWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                // The extra limits the provider's update to the given ids, not all widgets.
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            }
            
            // Posted on the main looper, this broadcast goes out after the worker has likely
            // already returned, about a second after the background refresh was sent.
            Handler(Looper.getMainLooper()).postDelayed(
                { context.sendBroadcast(updateIntent) },
                1000L
            )
        } catch (e: Exception) {
            Log.e("HabitsWidget", "Failed to update widgets", e)
        }
    }
}
