/*
 * Encodes and decodes PendingChange with kotlinx.serialization by hand: a class descriptor fixes
 * the element order itemId 0, isChecked 1, timestamp 2, and serialize, deserialize and
 * childSerializers all rely on those same indices. Serialize writes all three fields on every
 * call. Deserialize accepts them in whatever order the format yields, leaves any absent field at
 * 0, false or 0L, and throws UnknownFieldException for an index outside the descriptor.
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
object PendingChangeSerializer : GeneratedSerializer<PendingChange> {
    /**
     * Reordering these elements requires matching changes to the index numbers below and to
     * childSerializers.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.veltedor.habits.widget.models.PendingChange") {
            element("itemId", Int.serializer().descriptor)
            element("isChecked", Boolean.serializer().descriptor)
            element("timestamp", Long.serializer().descriptor)
        }

    override fun serialize(encoder: Encoder, value: PendingChange) {
        encoder.encodeStructure(descriptor) {
            encodeIntElement(descriptor, 0, value.itemId)
            encodeBooleanElement(descriptor, 1, value.isChecked)
            encodeLongElement(descriptor, 2, value.timestamp)
        }
    }

    /**
     * No field is checked for presence, so an empty object decodes to itemId 0, isChecked false
     * and timestamp 0.
     */
    override fun deserialize(decoder: Decoder): PendingChange =
        decoder.decodeStructure(descriptor) {
            var itemId = 0
            var isChecked = false
            var timestamp = 0L

            // Each pass asks the format for the next element index; DECODE_DONE ends the object.
            while (true) {
                when (val i = decodeElementIndex(descriptor)) {
                    0 -> itemId = decodeIntElement(descriptor, 0)
                    1 -> isChecked = decodeBooleanElement(descriptor, 1)
                    2 -> timestamp = decodeLongElement(descriptor, 2)
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw UnknownFieldException(i)
                }
            }

            PendingChange(
                itemId = itemId,
                isChecked = isChecked,
                timestamp = timestamp
            )
        }

    /**
     * Entries follow descriptor index order.
     */
    override fun childSerializers(): kotlin.Array<KSerializer<*>> = arrayOf(
        Int.serializer(),
        Boolean.serializer(),
        Long.serializer()
    )
}
