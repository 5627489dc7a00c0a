package app.widget.model

import kotlinx.serialization.Serializable

/**
 * A toggle made on the widget that the app has not applied yet.
 */
@Serializable(with = PendingChangeSerializer::class)
data class PendingChange(
    val itemId: Int,
    val isChecked: Boolean,
    val timestamp: Long
)
