package com.veltedor.habits.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.widget.ItemToggleUpdater
import app.widget.model.PendingChange
import com.veltedor.habits.R
import java.util.concurrent.TimeUnit
import store.WidgetStoreProvider

/**
 * The home-screen widget: a list of today's habits of the list its config names. A tap on a row
 * toggles that habit and records the change for the app.
 */
class HabitsAppWidgetProvider : AppWidgetProvider() {

    companion object {
        const val ACTION_TOGGLE = "com.veltedor.habits.widget.TOGGLE"
        private const val DAY_CHECK_WORK = "widget_day_check"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            val serviceIntent = Intent(context, HabitsWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                // The data makes each widget's intent distinct, so each gets its own factory.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            val toggleIntent = Intent(context, HabitsAppWidgetProvider::class.java).apply {
                action = ACTION_TOGGLE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            }
            // Mutable, so that each row's fill-in intent can add its extras.
            val toggleTemplate = PendingIntent.getBroadcast(
                context, widgetId, toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            val views = RemoteViews(context.packageName, R.layout.widget)
            views.setRemoteAdapter(R.id.widget_list, serviceIntent)
            views.setPendingIntentTemplate(R.id.widget_list, toggleTemplate)
            appWidgetManager.updateAppWidget(widgetId, views)
        }
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list)
        // KEEP leaves an already enqueued check as it is.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            DAY_CHECK_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(WidgetDayCheckWorker::class.java, 15, TimeUnit.MINUTES).build()
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == ACTION_TOGGLE) {
            toggle(context, intent)
        }
    }

    private fun toggle(context: Context, intent: Intent) {
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val itemId = intent.getIntExtra("itemId", -1)
        val checked = !intent.getBooleanExtra("isChecked", false)
        val store = WidgetStoreProvider.get(context)
        val listId = store.findWidgetConfig(widgetId)?.listId ?: return
        try {
            // itemPosition counts only today's rows, so the stored item is found by its id.
            store.updateWidgetDataAtomically(listId) { data ->
                val index = data?.items?.indexOfFirst { it.elementId == itemId } ?: -1
                ItemToggleUpdater(index, listId, checked).invoke(data)
            }
            store.addPendingChange(listId, PendingChange(itemId, checked, System.currentTimeMillis()))
        } catch (e: Exception) {
            Log.e("HabitsWidget", "Failed to toggle item $itemId of list $listId", e)
            return
        }
        val manager = AppWidgetManager.getInstance(context)
        val widgetIds = manager.getAppWidgetIds(ComponentName(context, HabitsAppWidgetProvider::class.java))
        manager.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_list)
    }
}
