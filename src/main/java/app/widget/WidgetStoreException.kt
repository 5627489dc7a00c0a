package app.widget

/**
 * Thrown by HabitWidgetStore when a write fails.
 */
class WidgetStoreException(message: String, cause: Throwable?) : Exception(message, cause)
