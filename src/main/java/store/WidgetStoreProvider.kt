package store

import android.content.Context
import habits.widget.store.HabitWidgetStore

/**
 * Hands out the one HabitWidgetStore over "HomeWidgetPreferences", the file that the Flutter side
 * and the widget share, so that its per-list locks are shared too.
 */
object WidgetStoreProvider {
    private var store: HabitWidgetStore? = null

    @Synchronized
    fun get(context: Context): HabitWidgetStore {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        // A new store only when the preferences object changed (a new application instance).
        return store?.takeIf { it.prefs === prefs } ?: HabitWidgetStore(prefs).also { store = it }
    }
}
