/*
 * Reads and writes WidgetItem, one habit row inside WidgetData, through kotlinx.serialization. The
 * descriptor lists all seven elements as required and serialize writes every one of them,
 * including subtitle and isAvailable, which the widget's row model drops. Deserialize does not
 * check presence: any element the input lacks becomes 0, an empty string or false, and only an
 * index outside the descriptor throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.widget.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
object WidgetItemSerializer : GeneratedSerializer<WidgetItem> {
    /**
     * Element indices 0 to 6 here are the numbers used by every encode and decode call below and
     * by childSerializers.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.veltedor.habits.widget.models.WidgetItem") {
            element("elementId", Int.serializer().descriptor)
            element("listId", Int.serializer().descriptor)
            element("title", String.serializer().descriptor)
            element("subtitle", String.serializer().descriptor)
            element("isChecked", Boolean.serializer().descriptor)
            element("isAvailable", Boolean.serializer().descriptor)
            element("schedule", String.serializer().descriptor)
        }

    /**
     * Writes fields in index order with the primitive encoders, since none of them is nullable.
     */
    override fun serialize(encoder: Encoder, value: WidgetItem) {
        encoder.encodeStructure(descriptor) {
            encodeIntElement(descriptor, 0, value.elementId)
            encodeIntElement(descriptor, 1, value.listId)
            encodeStringElement(descriptor, 2, value.title)
            encodeStringElement(descriptor, 3, value.subtitle)
            encodeBooleanElement(descriptor, 4, value.isChecked)
            encodeBooleanElement(descriptor, 5, value.isAvailable)
            encodeStringElement(descriptor, 6, value.schedule)
        }
    }

    override fun deserialize(decoder: Decoder): WidgetItem =
        decoder.decodeStructure(descriptor) {
            // These starting values are what a partial record decodes to; for example an entry
            // holding only elementId 3 and a title yields listId 0, isChecked false and an empty
            // schedule.
            var elementId = 0
            var listId = 0
            var title = ""
            var subtitle = ""
            var isChecked = false
            var isAvailable = false
            var schedule = ""

            // Elements may arrive in any order; a repeated index overwrites the earlier value.
            while (true) {
                when (val i = decodeElementIndex(descriptor)) {
                    0 -> elementId = decodeIntElement(descriptor, 0)
                    1 -> listId = decodeIntElement(descriptor, 1)
                    2 -> title = decodeStringElement(descriptor, 2)
                    3 -> subtitle = decodeStringElement(descriptor, 3)
                    4 -> isChecked = decodeBooleanElement(descriptor, 4)
                    5 -> isAvailable = decodeBooleanElement(descriptor, 5)
                    6 -> schedule = decodeStringElement(descriptor, 6)
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw UnknownFieldException(i)
                }
            }

            WidgetItem(
                elementId = elementId,
                listId = listId,
                title = title,
                subtitle = subtitle,
                isChecked = isChecked,
                isAvailable = isAvailable,
                schedule = schedule
            )
        }

    /**
     * Seven entries in descriptor order: two Ints, two Strings, two Booleans, then the schedule
     * String.
     */
    override fun childSerializers(): kotlin.Array<KSerializer<*>> = arrayOf(
        Int.serializer(),
        Int.serializer(),
        String.serializer(),
        String.serializer(),
        Boolean.serializer(),
        Boolean.serializer(),
        String.serializer()
    )
}
