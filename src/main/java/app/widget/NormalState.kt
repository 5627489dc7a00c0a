/*
 * Widget state holding one WidgetData, with a shortened toString.
 */
package app.widget

import app.widget.model.WidgetData
import state.WidgetStatePersistence

data class NormalState(
    val data: WidgetData
) : WidgetStatePersistence() {
    override fun toString(): String = "Normal(data=$data)"
}
