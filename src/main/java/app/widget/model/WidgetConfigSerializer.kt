/*
 * Maps WidgetConfig, the pairing of a widget id with a list id, to and from kotlinx.serialization
 * formats by hand. Both ints are written on every serialize call at indices 0 and 1. Decoding
 * reads them in any order, keeps 0 for whichever is absent, and rejects unknown indices with
 * UnknownFieldException.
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
object WidgetConfigSerializer : GeneratedSerializer<WidgetConfig> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.veltedor.habits.widget.models.WidgetConfig") {
            element("widgetId", Int.serializer().descriptor)
            element("listId", Int.serializer().descriptor)
        }

    override fun serialize(encoder: Encoder, value: WidgetConfig) {
        encoder.encodeStructure(descriptor) {
            encodeIntElement(descriptor, 0, value.widgetId)
            encodeIntElement(descriptor, 1, value.listId)
        }
    }

    /**
     * Because missing fields default to 0, a config stored without listId reads back with listId 0
     * rather than failing.
     */
    override fun deserialize(decoder: Decoder): WidgetConfig =
        decoder.decodeStructure(descriptor) {
            var widgetId = 0
            var listId = 0

            while (true) {
                when (val i = decodeElementIndex(descriptor)) {
                    0 -> widgetId = decodeIntElement(descriptor, 0)
                    1 -> listId = decodeIntElement(descriptor, 1)
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw UnknownFieldException(i)
                }
            }

            WidgetConfig(
                widgetId = widgetId,
                listId = listId
            )
        }

    /**
     * Two Int serializers, matching widgetId and listId at descriptor indices 0 and 1.
     */
    override fun childSerializers(): kotlin.Array<KSerializer<*>> = arrayOf(
        Int.serializer(),
        Int.serializer()
    )
}
