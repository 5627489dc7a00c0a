package app.widget.model

import kotlinx.serialization.Serializable

/**
 * Which list a placed widget shows.
 */
@Serializable(with = WidgetConfigSerializer::class)
data class WidgetConfig(
    val widgetId: Int,
    val listId: Int
)
