/*
 * Handles one of four lifecycle roles for a BaseActivity, chosen by the kind given at
 * construction. Kind 0 cancels pending input events when the activity stops, kind 1 clears
 * references and unregisters the draw listener on destroy, and kind 2 sets up the retained store
 * and then unregisters itself. Any other kind attaches the platform back dispatcher on create for
 * API 33 and above.
 */
package activity

import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.N_2

class ActivityLifecycleObserver(private val activity: BaseActivity, private val kind: Int) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            0 -> {
                if (event == Lifecycle.Event.ON_STOP) {
                    activity.window?.peekDecorView()?.cancelPendingInputEvents()
                }
            }
            1 -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    activity.contextHelper.context = null
                    // Skipped while the activity is recreated for a configuration change, so the
                    // store stays in place for the new instance; kind 2 reads it back from
                    // lastNonConfigurationInstance.
                    if (!activity.isChangingConfigurations) {
                        activity.requireStore().a()
                    }
                    val impl = activity.drawListener
                    val viewToRemove = impl.activity
                    // The listener is removed both as a posted callback and as a draw listener,
                    // since it may be registered in either way.
                    viewToRemove.window.decorView.removeCallbacks(impl)
                    viewToRemove.window.decorView.viewTreeObserver.removeOnDrawListener(impl)
                }
            }
            // Runs on whatever event arrives first, since the event is never checked here.
            2 -> {
                // One-time setup of the retained store, then this observer removes itself
                if (activity.store == null) {
                    val nci = activity.lastNonConfigurationInstance as RetainedState?
                    if (nci != null) {
                        activity.store = nci.store
                    }
                    // Creates a fresh store only when none was carried over from a previous
                    // instance.
                    if (activity.store == null) {
                        activity.store = N_2()
                    }
                }
                // Removal happens even when the store was already set, so this branch runs at most
                // once per registration.
                activity.lifecycleRegistry.removeObserver(this)
            }
            else -> {
                // Attach the platform back dispatcher on API 33+
                if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
                    val backDispatcher = activity.backDispatcher
                    // The lifecycle source must be a BaseActivity, or the cast throws.
                    val invoker = BackInvokedDispatcherHelper.getDispatcher(source as BaseActivity)
                    backDispatcher.invoker = invoker
                    // Re-applies the current enabled state so the new invoker starts out matching
                    // the dispatcher's callbacks.
                    backDispatcher.updateInvokerCallback(backDispatcher.callbacksEnabled)
                }
            }
        }
    }
}
