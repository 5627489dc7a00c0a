package com.veltedor.habits

import android.app.Application
import androidx.work.Configuration

/**
 * Initialises WorkManager on first use (notifications, the widget's daily check) with the default
 * configuration.
 */
class HabitsApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
