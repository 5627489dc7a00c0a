package app.platform.bridge

import android.content.Context
import compat.SdkLevel

object InstantAppCheck {
    /** Whether this app runs as an instant app; there are none before API 26. */
    fun isInstantApp(context: Context): Boolean =
        SdkLevel.isAtLeastO() && context.packageManager.isInstantApp
}
