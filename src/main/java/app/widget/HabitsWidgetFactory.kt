/*
 * Supplies the rows of a home-screen collection widget: it reads the widget's id from the
 * launching intent, looks up which list that widget shows, and keeps an in-memory list of that
 * list's items scheduled for today. The framework calls onCreate and onDataSetChanged to rebuild
 * the list, then getCount, getViewAt and getItemId read it by position, so all of them share the
 * items field. Each row binds a title and a checkbox icon and attaches a fill-in intent carrying
 * the item's id, position and checked state.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViewsService
import habits.widget.store.HabitWidgetStore
import habits.widget.store.WeekSchedule
import java.util.Calendar

class HabitsWidgetFactory(
    val context: Context,
    intent: Intent,
    val repository: HabitWidgetStore
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Falls back to INVALID_APPWIDGET_ID when the extra is absent; loadItems still passes that
     * value to findWidgetConfig.
     */
    val widgetId: Int = intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID
    )

    val items = mutableListOf<HabitItem>()

    /**
     * Clears items before any lookup, so a missing config, missing data or a failed load leaves
     * the widget empty rather than showing stale rows.
     */
    fun loadItems() {
        val config = repository.findWidgetConfig(widgetId)
        val listId = config?.listId ?: -1
        items.clear()
        if (listId != -1) {
            val widgetData = repository.getWidgetData(listId)
            if (widgetData != null) {
                val todayDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)

                // Calendar starts the week on Sunday (1); schedules count Monday as 1 and Sunday as 7.
                val scheduleDay = if (todayDayOfWeek == Calendar.SUNDAY) 7 else todayDayOfWeek - 1

                // Mapping and filtering both finish before addAll, so an exception in either
                // leaves items empty instead of half filled.
                try {
                    // A null items list is treated as an empty one.
                    val widgetItems = (widgetData.items ?: emptyList()).map {
                        HabitItem(
                            id = it.elementId,
                            listId = it.listId,
                            title = it.title,
                            isChecked = it.isChecked,
                            schedule = it.schedule
                        )
                    }

                    val filteredItems = widgetItems.filter { item ->
                        val itemSchedule = WeekSchedule(item.schedule)
                        if (scheduleDay in 1..7) {
                            // Example: on a Wednesday Calendar gives 4, scheduleDay becomes 3 and
                            // the filter reads days[2].
                            itemSchedule.days[scheduleDay - 1]
                        } else false
                    }
                    items.addAll(filteredItems)

                } catch (e: Exception) {
                    Log.e("HabitsWidget", "Error loading widget data for widget $widgetId", e)
                }
            }
        }
    }

    /**
     * Both lifecycle hooks rebuild items from the store; the framework runs onDataSetChanged after
     * the widget's collection data is marked changed.
     */
    override fun onCreate() {
        loadItems()
    }

    override fun onDataSetChanged() {
        loadItems()
    }

    override fun onDestroy() {
        items.clear()
    }

    override fun getCount(): Int = items.size

    override fun getViewAt(position: Int): android.widget.RemoteViews {
        val views = android.widget.RemoteViews(context.packageName, R.layout.widget_habit_item)
        // Positions past the end return the bare layout with no text, icon or click handler.
        if (position < items.size) {
            val item = items[position]
            val itemId = item.id
            val checkboxIcon = if (item.isChecked) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox_outline
            views.setTextViewText(R.id.habit_title, item.title)
            views.setImageViewResource(R.id.habit_checkbox, checkboxIcon)

            // RemoteViews merges this intent into the collection's click template when the row is
            // tapped, so these extras tell the receiver which item and state were hit.
            val fillInIntent = Intent().apply {
                data = Uri.parse("habitwidget://toggle/$itemId")
                putExtra("clickType", "checkbox")
                putExtra("itemId", itemId)
                putExtra("itemPosition", position)
                putExtra("isChecked", item.isChecked)
            }
            views.setOnClickFillInIntent(R.id.habit_checkbox, fillInIntent)
            // The title gets the same intent, so tapping it is reported as a checkbox click too.
            views.setOnClickFillInIntent(R.id.habit_title, fillInIntent)
        }
        return views
    }

    override fun getLoadingView(): android.widget.RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Row ids come from the item id, which hasStableIds declares stay tied to the same item across
     * reloads; out-of-range positions fall back to the position itself.
     */
    override fun getItemId(position: Int): Long =
        if (position < items.size) items[position].id.toLong() else position.toLong()

    override fun hasStableIds(): Boolean = true
}
