package habits.widget.store

import android.content.SharedPreferences
import kotlinx.serialization.builtins.ListSerializer
import app.widget.WidgetStoreException
import app.widget.model.PendingChange
import app.widget.model.WidgetConfig
import app.widget.model.WidgetData
import app.widget.model.widgetJson

/**
 * Local data storage for widget configurations and data
 */
class HabitWidgetStore(val prefs: SharedPreferences) {

    /**
     * Locks are reentrant because updateWidgetDataAtomically holds a list's lock and then calls
     * saveWidgetData, which takes the same lock again on the same thread. Entries are added per
     * list ID and never removed.
     */
    private val widgetLocks = java.util.concurrent.ConcurrentHashMap<Int, java.util.concurrent.locks.ReentrantLock>()
    
    companion object {
        private const val TAG = "HabitsWidget"
        private const val KEY_WIDGET_CONFIGS = "widget_configs"
        private const val KEY_WIDGET_DATA_PREFIX = "widget_data_"
        private const val KEY_PENDING_CHANGES_PREFIX = "pending_changes_"
        private const val KEY_PENDING_WIDGET_ID = "pending_widget_id"
    }
    
    /**
     * Get all widget configurations
     */
    fun getAllConfigs(): List<WidgetConfig> {
        return try {
            val jsonStr = prefs.getString(KEY_WIDGET_CONFIGS, null) ?: return emptyList()
            // Only a decode failure clears the stored key. Any other failure returns an empty list
            // and leaves the stored value untouched.
            widgetJson.decodeFromString(ListSerializer(WidgetConfig.serializer()), jsonStr)
        } catch (e: kotlinx.serialization.SerializationException) {
            android.util.Log.e(TAG, "Corrupted widget configs, clearing", e)
            prefs.edit().remove(KEY_WIDGET_CONFIGS).apply()
            emptyList()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to get all configs", e)
            emptyList()
        }
    }
    
    /**
     * Find widget config by widget ID
     */
    fun findWidgetConfig(widgetId: Int): WidgetConfig? {
        return try {
            // getAllConfigs already catches its own errors, so this returns null mainly when no
            // config has this widgetId.
            getAllConfigs().find { it.widgetId == widgetId }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to get widget config for widget $widgetId", e)
            null
        }
    }
    
    /**
     * Get widget data for a specific list
     */
    fun getWidgetData(listId: Int): WidgetData? {
        return try {
            val key = KEY_WIDGET_DATA_PREFIX + listId
            val jsonStr = prefs.getString(key, null) ?: return null
            widgetJson.decodeFromString(WidgetData.serializer(), jsonStr)
        } catch (e: kotlinx.serialization.SerializationException) {
            android.util.Log.e(TAG, "Corrupted widget data for list $listId, clearing", e)
            val key = KEY_WIDGET_DATA_PREFIX + listId
            prefs.edit().remove(key).apply()
            null
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to get widget data for list $listId", e)
            null
        }
    }
    
    /**
     * Get pending changes for a list
     */
    fun getPendingChanges(listId: Int): List<PendingChange> {
        return try {
            val key = KEY_PENDING_CHANGES_PREFIX + listId
            val jsonStr = prefs.getString(key, null) ?: return emptyList()
            widgetJson.decodeFromString(ListSerializer(PendingChange.serializer()), jsonStr)
        } catch (e: kotlinx.serialization.SerializationException) {
            android.util.Log.e(TAG, "Corrupted pending changes for list $listId, clearing", e)
            val key = KEY_PENDING_CHANGES_PREFIX + listId
            prefs.edit().remove(key).apply()
            emptyList()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to get pending changes for list $listId", e)
            emptyList()
        }
    }
    
    /**
     * Get pending widget ID (for async operations)
     */
    fun getPendingWidgetId(): Int? {
        return try {
            // -1 marks "no pending ID", so a stored value of -1 is also reported as null.
            val id = prefs.getInt(KEY_PENDING_WIDGET_ID, -1)
            if (id == -1) null else id
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to get pending widget ID", e)
            null
        }
    }
    
    /**
     * Save widget data for a specific list, stamping it with the current time
     */
    @Throws(WidgetStoreException::class)
    fun saveWidgetData(listId: Int, data: WidgetData) {
        // Saves for the same listId are serialized. Saves for different lists do not block each
        // other.
        val lock = widgetLocks.computeIfAbsent(listId) { java.util.concurrent.locks.ReentrantLock() }
        lock.lock()
        try {
            // The caller's version is always overwritten with the current wall-clock time.
            val stampedData = data.copy(version = System.currentTimeMillis())
            val jsonStr = widgetJson.encodeToString(WidgetData.serializer(), stampedData)
            val key = KEY_WIDGET_DATA_PREFIX + listId
            // apply() commits to memory now and writes to disk in the background, so disk errors
            // never reach the catch below.
            prefs.edit().putString(key, jsonStr).apply()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to save widget data for list $listId", e)
            throw WidgetStoreException("Failed to save widget data", e)
        } finally {
            lock.unlock()
        }
    }
    
    /**
     * Delete widget data for a specific list
     */
    @Throws(WidgetStoreException::class)
    fun deleteWidgetData(listId: Int) {
        try {
            val key = KEY_WIDGET_DATA_PREFIX + listId
            prefs.edit().remove(key).apply()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to delete widget data for list $listId", e)
            throw WidgetStoreException("Failed to delete widget data", e)
        }
    }
    
    /**
     * Add pending change
     */
    @Throws(WidgetStoreException::class)
    fun addPendingChange(listId: Int, change: PendingChange) {
        val lock = widgetLocks.computeIfAbsent(listId) { java.util.concurrent.locks.ReentrantLock() }
        lock.lock()
        try {
            // Get existing changes
            val existingChanges = getPendingChanges(listId).toMutableList()
            
            // Remove any existing change for the same itemId (deduplication, keep latest)
            existingChanges.removeIf { it.itemId == change.itemId }
            
            // Add the new change
            existingChanges.add(change)
            
            // Changes with the same itemId were removed before the add, so each itemId appears at
            // most once. The newest one always sits at the end of the list.
            val jsonStr = widgetJson.encodeToString(ListSerializer(PendingChange.serializer()), existingChanges)
            
            val key = KEY_PENDING_CHANGES_PREFIX + listId
            prefs.edit().putString(key, jsonStr).apply()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to add pending change for list $listId", e)
            throw WidgetStoreException("Failed to add pending change", e)
        } finally {
            lock.unlock()
        }
    }
    
    /**
     * Clear pending changes for a list
     */
    @Throws(WidgetStoreException::class)
    fun clearPendingChanges(listId: Int) {
        try {
            val key = KEY_PENDING_CHANGES_PREFIX + listId
            prefs.edit().remove(key).apply()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to clear pending changes for list $listId", e)
            throw WidgetStoreException("Failed to clear pending changes", e)
        }
    }
    
    /**
     * Clear pending widget ID
     */
    @Throws(WidgetStoreException::class)
    fun clearPendingWidgetId() {
        try {
            prefs.edit().remove(KEY_PENDING_WIDGET_ID).apply()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to clear pending widget ID", e)
            throw WidgetStoreException("Failed to clear pending widget ID", e)
        }
    }
    
    /**
     * Delete widget configuration
     */
    @Throws(WidgetStoreException::class)
    fun deleteWidgetConfig(widgetId: Int) {
        // Two places are cleaned up: the separate "widget_<id>_listId" key and this widget's entry
        // in the config list.
        try {
            // Remove from shared preferences
            prefs.edit().remove("widget_${widgetId}_listId").apply()
            
            // Remove from all configs
            val allConfigs = getAllConfigs().toMutableList()
            allConfigs.removeIf { it.widgetId == widgetId }
            
            // Save updated configs
            val jsonStr = widgetJson.encodeToString(ListSerializer(WidgetConfig.serializer()), allConfigs)
            // The list is rewritten even when no config matched widgetId.
            prefs.edit().putString(KEY_WIDGET_CONFIGS, jsonStr).apply()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to delete widget config for widget $widgetId", e)
            throw WidgetStoreException("Failed to delete widget config", e)
        }
    }

    /**
     * Atomically update widget data by running a transformation function.
     * Uses per-list locks to prevent race conditions.
     *
     * @param listId The list ID to update
     * @param updater Function that transforms the stored WidgetData (null if none is stored) to new WidgetData
     */
    @Throws(WidgetStoreException::class)
    fun updateWidgetDataAtomically(listId: Int, updater: (WidgetData?) -> WidgetData) {
        val lock = widgetLocks.computeIfAbsent(listId) { java.util.concurrent.locks.ReentrantLock() }
        lock.lock()
        try {
            // This is null both when nothing is stored and when the stored JSON failed to decode
            // (that key is then removed), so the updater must handle null.
            val currentData = getWidgetData(listId)
            // The updater runs while the lock is held. Any exception it throws is logged and
            // rethrown as WidgetStoreException, and nothing is saved.
            val newData = updater(currentData)
            // This re-enters the lock already held here. It also replaces any version the
            // updater set with the current time.
            saveWidgetData(listId, newData)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to atomically update widget data for list $listId", e)
            throw WidgetStoreException("Failed to atomically update widget data", e)
        } finally {
            lock.unlock()
        }
    }
}
