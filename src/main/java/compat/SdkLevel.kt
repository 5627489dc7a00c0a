package compat

import android.os.Build

object SdkLevel {
    /** Android 8.0 (API 26) or later. */
    fun isAtLeastO(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
