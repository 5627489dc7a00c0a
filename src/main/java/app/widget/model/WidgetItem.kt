package app.widget.model

import kotlinx.serialization.Serializable

/**
 * One habit of a list as the app stores it for the widget; schedule is the raw day string.
 */
@Serializable(with = WidgetItemSerializer::class)
data class WidgetItem(
    val elementId: Int,
    val listId: Int,
    val title: String,
    val subtitle: String,
    val isChecked: Boolean,
    val isAvailable: Boolean,
    val schedule: String
)
