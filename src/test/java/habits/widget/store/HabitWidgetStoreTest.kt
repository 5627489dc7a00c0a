/*
 * Robolectric tests for the widget store from WidgetStoreProvider. The test opens the same
 * "HomeWidgetPreferences" file itself, so it can plant raw strings and check what the store left
 * behind. Each test drives the store through its public calls, then checks the result through the
 * store or against the raw entries.
 */
package habits.widget.store

import android.content.Context
import app.widget.WidgetStoreException
import app.widget.model.PendingChange
import app.widget.model.WidgetData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import store.WidgetStoreProvider

/** Job 15: the rules of the store over "HomeWidgetPreferences". */
@RunWith(RobolectricTestRunner::class)
class HabitWidgetStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    private val store = WidgetStoreProvider.get(app)

    @Test
    fun aCorruptEntryIsClearedAndReadsAsEmpty() {
        // commit, not apply, so the writes finish before the store reads them.
        prefs.edit()
            .putString("widget_configs", "[{")
            .putString("widget_data_3", "{\"listName\":\"no id\"}")
            .putString("pending_changes_3", "not json")
            .commit()
        assertEquals(emptyList<Any>(), store.getAllConfigs())
        assertNull(store.getWidgetData(3))
        assertEquals(emptyList<Any>(), store.getPendingChanges(3))
        // Each unreadable entry must be removed as it is read, which leaves the file empty.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun pendingChangesKeepOnePerItemWithTheNewestLast() {
        store.addPendingChange(1, PendingChange(7, true, 100))
        store.addPendingChange(1, PendingChange(8, true, 200))
        store.addPendingChange(1, PendingChange(7, false, 300))
        // Item 7 comes twice: its change at 300 replaces the one at 100 and moves after item 8.
        assertEquals(listOf(PendingChange(8, true, 200), PendingChange(7, false, 300)), store.getPendingChanges(1))
    }

    @Test
    fun changesAddedAtTheSameTimeAreAllKept() {
        // Item ids t*50+i run from 0 to 199 with no repeat, so all 200 must survive; a lost
        // concurrent update would show as fewer.
        val threads = (0 until 4).map { t ->
            Thread { for (i in 0 until 50) store.addPendingChange(1, PendingChange(t * 50 + i, true, 0)) }
        }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        assertEquals(200, store.getPendingChanges(1).size)
    }

    @Test
    fun savedDataGetsTheCurrentTimeAsItsVersion() {
        val before = System.currentTimeMillis()
        // The store replaces the version 1 passed in here.
        store.saveWidgetData(4, WidgetData(listId = 4, listName = "Morning", version = 1))
        val saved = store.getWidgetData(4)!!
        assertEquals("Morning", saved.listName)
        assertTrue(saved.version >= before)
    }

    @Test
    fun aFailingUpdaterSavesNothing() {
        store.saveWidgetData(4, WidgetData(listId = 4, listName = "Morning"))
        val stored = prefs.getString("widget_data_4", null)
        try {
            store.updateWidgetDataAtomically(4) { throw IllegalStateException("no") }
            fail()
        } catch (expected: WidgetStoreException) {
        }
        assertEquals(stored, prefs.getString("widget_data_4", null))
    }
}
