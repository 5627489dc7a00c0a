/*
 * List snapshot shown by the widget; only listId lacks a default, and version defaults to
 * construction time in milliseconds.
 */
package app.widget.model

import kotlinx.serialization.Serializable

@Serializable(with = WidgetDataSerializer::class)
data class WidgetData(
    val listId: Int,
    val listName: String? = null,
    val listDescription: String? = null,
    val targetDate: Long? = null,
    val items: List<WidgetItem>? = null,
    val deleted: Boolean = false,
    val version: Long = System.currentTimeMillis()
)
