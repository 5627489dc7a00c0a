/*
 * Produces a WidgetData in which the item at a given position has its checked flag replaced, and
 * can be passed wherever a (WidgetData?) -> WidgetData function is expected.
 */
package app.widget

import app.widget.model.WidgetData
import app.widget.model.WidgetItem

class ItemToggleUpdater(
    val index: Int,
    val listId: Int,
    val checked: Boolean
) : Function1<WidgetData?, WidgetData> {
    override fun invoke(data: WidgetData?): WidgetData {
        val items = data?.items
        // Index is a list position, not elementId; an out-of-range index or null items returns the
        // data unchanged, and null data throws naming listId.
        if (data != null && items != null && index < items.size) {
            val mutableItems = items.toMutableList()
            val targetItem = mutableItems[index]
            mutableItems[index] = WidgetItem(
                elementId = targetItem.elementId,
                listId = targetItem.listId,
                title = targetItem.title,
                subtitle = targetItem.subtitle,
                isChecked = checked,
                isAvailable = targetItem.isAvailable,
                schedule = targetItem.schedule
            )
            return data.copy(items = mutableItems)
        }
        return data ?: throw IllegalStateException("No data for list $listId")
    }
}
