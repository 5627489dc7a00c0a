/*
 * Widget row copied from WidgetItem, without its subtitle or availability flag.
 */
package app.widget

data class HabitItem(
    val id: Int,
    val listId: Int,
    val title: String,
    val isChecked: Boolean,
    val schedule: String
)
