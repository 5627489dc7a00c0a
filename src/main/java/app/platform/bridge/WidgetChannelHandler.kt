/*
 * Bridges Flutter method-channel calls to Android home-screen widget work, and also drives
 * text-input state on a plugin. onMethodCall dispatches on the method name, reads widgetId and
 * listId arguments with -1 standing for a missing value, saves configuration through the widget
 * store's shared preferences, and then broadcasts update intents. The text-input methods mutate
 * the plugin's configuration, editable, lastEditingState and restartInputPending fields. setClient
 * sets restartInputPending to true, and the next setEditingState consumes it by restarting input
 * and clearing it again.
 */
package app.platform.bridge

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Binder
import android.os.Build
import android.os.Process
import android.util.Log
import com.veltedor.habits.MainActivity
import com.veltedor.habits.widget.HabitsAppWidgetProvider
import compat.SdkLevel
import errors.ConfigSaveException
import geometry.BoundsAccumulator
import input.InputTarget
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.editing.ListenableEditingState
import io.flutter.plugin.editing.TextInputPlugin
import kotlin.math.ceil
import kotlinx.serialization.builtins.ListSerializer
import app.widget.model.WidgetConfig
import app.widget.model.widgetJson
import store.WidgetStoreProvider
import textinput.EditingState
import textinput.InputConfiguration

/**
 * Handles the home-screen widget MethodChannel. The other members work on [target], which is
 * either the text input plugin or a [Context], depending on how this handler was created.
 */
class AssetChannelHandler(val target: Any) : MethodChannel.MethodCallHandler {

    /**
     * A handler built this way holds a Context, so only the Context-based members apply; the
     * TextInputPlugin casts would throw.
     */
    constructor(context: MainActivity) : this(context as Any)

    /**
     * Only acts on API 26 and above when an autofill manager is present: shouldSave commits the
     * autofill session, otherwise it is cancelled.
     */
    fun finishAutofill(shouldSave: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val autofillManager = (target as TextInputPlugin).autofillManager
            if (autofillManager != null) {
                if (shouldSave) {
                    autofillManager.commit()
                    return
                }
                autofillManager.cancel()
            }
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getPackageInfo(flags: Int, packageName: String): PackageInfo {
        // flags are passed straight to PackageManager; an unknown package surfaces as the declared
        // NameNotFoundException.
        return (target as Context).packageManager.getPackageInfo(packageName, flags)
    }

    fun isCallerInstantApp(): Boolean {
        val context = target as Context
        // When the caller is this very process, the check is made on the own context instead of
        // looking up the caller's package name.
        if (Binder.getCallingUid() == Process.myUid()) {
            return InstantAppCheck.isInstantApp(context)
        }
        if (SdkLevel.isAtLeastO()) {
            // If no package name is found for the calling uid, or the device is below API 26, the
            // method falls through to false.
            val nameForUid = context.packageManager.getNameForUid(Binder.getCallingUid())
            if (nameForUid != null) {
                return context.packageManager.isInstantApp(nameForUid)
            }
        }
        return false
    }

    fun setClient(clientId: Int, configuration: InputConfiguration) {
        val plugin = target as TextInputPlugin
        // The exit notice goes out while the old configuration is still set; the enter notice
        // follows once the new editable exists.
        plugin.notifyViewExited()
        plugin.configuration = configuration
        plugin.inputTarget = InputTarget(2, clientId)
        // The old editable stops having the plugin as listener before it is replaced; the new one
        // gets it only after every field is set.
        plugin.editable.removeEditingStateListener(plugin)
        // The new editable is seeded from the autofill edit state, which is null when the
        // configuration carries no autofill entry.
        plugin.editable = ListenableEditingState(configuration.autofill?.editState, plugin.view)
        plugin.notifyViewEntered(configuration)
        // With restartInputPending true, the next setEditingState skips the composing comparison
        // and always restarts input.
        plugin.restartInputPending = true
        if (plugin.inputTarget.type == 3) {
            plugin.inputConnectionLocked = false
        }
        // Clearing the rect drops the previous client's bounds until setEditableSizeAndTransform
        // runs for the new one.
        plugin.lastClientRect = null
        plugin.editable.addEditingStateListener(plugin)
    }

    /**
     * transform is read as a 16-element column-major 4x4 matrix: translation at indices 12 and 13,
     * perspective terms at 3 and 7, w at 15.
     */
    fun setEditableSizeAndTransform(width: Double, height: Double, transform: DoubleArray) {
        val plugin = target as TextInputPlugin
        // Horizontal min/max in slots 0 and 1, vertical min/max in slots 2 and 3.
        val bounds = DoubleArray(4)
        // Zero perspective terms and w equal to 1 mark the matrix as affine, which is passed on to
        // the accumulator.
        val isAffine = transform[3] == 0.0 && transform[7] == 0.0 && transform[15] == 1.0
        val w = transform[15]
        // The origin (0,0) maps to (m12/w, m13/w) and seeds both min and max; the other three
        // corners then widen them. With translation (10, 20) and w 1, bounds start as [10, 10, 20,
        // 20].
        bounds[1] = transform[12] / w
        bounds[0] = bounds[1]
        bounds[3] = transform[13] / w
        bounds[2] = bounds[3]
        val accumulator = BoundsAccumulator(isAffine, transform, bounds)
        accumulator.include(width, 0.0)
        accumulator.include(width, height)
        accumulator.include(0.0, height)
        // Bounds are in logical pixels and are scaled by display density; mins truncate and maxes
        // round up so the rect covers fractional edges. With density 2.5, a left of 10.3 gives 25
        // and a right of 50.1 gives ceil(125.25) = 126.
        val scale = plugin.view.context.resources.displayMetrics.density.toDouble()
        plugin.lastClientRect = Rect(
            (bounds[0] * scale).toInt(), (bounds[2] * scale).toInt(),
            ceil(bounds[1] * scale).toInt(), ceil(bounds[3] * scale).toInt()
        )
    }

    /**
     * Pushes a new editing state to the editable and restarts the input method when needed.
     */
    fun setEditingState(state: EditingState) {
        val plugin = target as TextInputPlugin
        if (!plugin.restartInputPending) {
            // A restart is needed unless the old composing text reappears unchanged in the new state.
            val previous = plugin.lastEditingState
            if (previous != null) {
                val start = previous.composingStart
                // A negative start or an empty span means there was no composing region, so
                // restartInputPending stays false and no restart is forced.
                if (start >= 0) {
                    val end = previous.composingEnd
                    if (end > start) {
                        // Example: previous composing span 3..6 over "abcdefg" is "def"; a new
                        // state composing 0..3 over "defx" matches character for character, so
                        // changed becomes false and no restart happens. If the two lengths differ,
                        // changed stays true without any comparison.
                        val length = end - start
                        val newEnd = state.composingEnd
                        val newStart = state.composingStart
                        var changed = true
                        if (length == newEnd - newStart) {
                            var index = 0
                            while (true) {
                                if (index >= length) {
                                    changed = false
                                    break
                                }
                                // Characters are compared pairwise from each span's own start; the
                                // first mismatch leaves changed true.
                                if (previous.text[index + start] != state.text[index + newStart]) {
                                    break
                                }
                                index++
                            }
                        }
                        plugin.restartInputPending = changed
                    }
                }
            }
        }
        // Stored before any restart so the next call compares against this state's composing
        // region.
        plugin.lastEditingState = state
        plugin.editable.setEditingState(state)
        if (plugin.restartInputPending) {
            // The restart runs after the editable holds the new state, and the flag is cleared so
            // the next call goes back to comparing composing text.
            plugin.inputMethodManager.restartInput(plugin.view)
            plugin.restartInputPending = false
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The cast happens before dispatch, so every call, unknown methods included, requires
        // target to be a Context.
        val context = target as Context
        when (call.method) {

            "cleanupOrphanedData" -> {
                // Removes stored list data that no widget configuration points at.
                val store = WidgetStoreProvider.get(context)
                val prefs = store.prefs
                var removed = 0
                try {
                    val configuredListIds = store.getAllConfigs().map { it.listId }.toSet()
                    // Only keys with the widget_data_ prefix are examined; the suffix is parsed as
                    // a list id. For example, widget_data_7 with no config for list 7 is removed,
                    // while widget_data_x is skipped.
                    val dataKeys = prefs.all.keys.filter { it.startsWith("widget_data_") }
                    for (key in dataKeys) {
                        val listId = key.removePrefix("widget_data_").toIntOrNull()
                        if (listId != null && !configuredListIds.contains(listId)) {
                            // Each removal applies its own edit, and deleteWidgetData is then
                            // called for the same list id.
                            prefs.edit().remove(key).apply()
                            store.deleteWidgetData(listId)
                            removed++
                        }
                    }
                } catch (e: Exception) {
                    // An exception ends the loop; keys removed before it stay removed, and the
                    // count so far is still returned.
                    Log.e("HabitsWidget", "Error during cleanup", e)
                }
                result.success(removed)
            }

            "checkWidgetExists" -> {
                // A missing argument becomes -1, which is treated the same as an explicit -1 and
                // rejected.
                val widgetId = call.argument<Int>("widgetId") ?: -1
                if (widgetId == -1) {
                    result.error("INVALID_ARGUMENTS", "Invalid widgetId", null)
                    return
                }
                // Only widget ids belonging to this app's widget provider are checked.
                val appWidgetIds = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, HabitsAppWidgetProvider::class.java))
                result.success(appWidgetIds.contains(widgetId))
            }

            "updateWidget" -> {
                val widgetId = call.argument<Int>("widgetId") ?: -1
                if (widgetId != -1) {
                    val intent = Intent(context, HabitsAppWidgetProvider::class.java)
                    intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    // The extra carries only this widget id, so the update broadcast is limited to
                    // that widget.
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                    context.sendBroadcast(intent)
                    result.success(null)
                    return
                }
                result.error("INVALID_ARGUMENTS", "Invalid widgetId", null)
            }

            "completeWidgetConfiguration" -> {
                val widgetId = call.argument<Int>("widgetId") ?: -1
                val listId = call.argument<Int>("listId") ?: -1
                if (widgetId != -1 && listId != -1) {
                    val store = WidgetStoreProvider.get(context)
                    val prefs = store.prefs
                    try {
                        // The per-widget list key is written before the full config list is
                        // rebuilt.
                        prefs.edit().putInt("widget_" + widgetId + "_listId", listId).apply()
                        val configs = store.getAllConfigs().toMutableList()
                        // Dropping any existing entry for this widget before adding makes the call
                        // a replace rather than a duplicate; widget 5 moving from list 2 to list 3
                        // leaves a single entry (5, 3).
                        configs.removeAll { it.widgetId == widgetId }
                        configs.add(WidgetConfig(widgetId, listId))
                        val json = widgetJson.encodeToString(
                            ListSerializer(WidgetConfig.serializer()), configs
                        )
                        // apply writes the preferences asynchronously, so the broadcasts below can
                        // run before the data reaches disk.
                        prefs.edit().putString("widget_configs", json).apply()
                    } catch (e: Exception) {
                        Log.e("HabitsWidget", "Failed to save widget config for widget $widgetId", e)
                        // The exception propagates, so both broadcasts and result.success do not run.
                        throw ConfigSaveException("Failed to save widget config", e)
                    }
                    val intent = Intent(context, HabitsAppWidgetProvider::class.java)
                    intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                    context.sendBroadcast(intent)
                    // The second broadcast is limited to this app's package via setPackage and
                    // carries the configured widgetId.
                    val configured = Intent("com.veltedor.habits.WIDGET_CONFIGURED")
                    configured.setPackage(context.packageName)
                    configured.putExtra("widgetId", widgetId)
                    context.sendBroadcast(configured)
                    result.success(null)
                    return
                }
                result.error("INVALID_ARGUMENTS", "Invalid widgetId or listId", null)
            }

            "requestPinWidget" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val manager = AppWidgetManager.getInstance(context)
                    val provider = ComponentName(context, HabitsAppWidgetProvider::class.java)
                    // Pinning needs both API 26 and launcher support; success reports the boolean
                    // returned by requestPinAppWidget.
                    if (manager.isRequestPinAppWidgetSupported) {
                        result.success(manager.requestPinAppWidget(provider, null, null))
                        return
                    }
                    result.error("NOT_SUPPORTED", "Pin widget is not supported on this device", null)
                    return
                }
                result.error(
                    "API_LEVEL_TOO_LOW",
                    "Request pin widget requires Android 8.0 (API 26) or higher",
                    null
                )
            }

            else -> result.notImplemented()
        }
    }
}
