package com.veltedor.habits.widget

import android.content.Intent
import android.widget.RemoteViewsService
import app.widget.HabitsWidgetFactory
import store.WidgetStoreProvider

/**
 * Gives each widget's list its rows; the intent carries the widget id.
 */
class HabitsWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        HabitsWidgetFactory(applicationContext, intent, WidgetStoreProvider.get(applicationContext))
}
