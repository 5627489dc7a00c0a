/*
 * Converts WidgetData to and from kotlinx.serialization formats by hand, with listId as the one
 * required element and the other six marked optional in the descriptor. On encode, each optional
 * element is written when the format asks for defaults or when the value differs from its default,
 * so null strings, a null items list and deleted = false are left out unless defaults are encoded.
 * Items are nested through WidgetItemSerializer wrapped in a nullable list serializer. On decode,
 * absent optional fields take the same defaults as the constructor, while a missing listId raises
 * the library's missing-field error.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.widget.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
object WidgetDataSerializer : GeneratedSerializer<WidgetData> {
    /**
     * isOptional tells formats these elements may be absent; listId, left non-optional, is the one
     * the decoder enforces.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.veltedor.habits.widget.models.WidgetData") {
            element("listId", Int.serializer().descriptor)
            element("listName", String.serializer().nullable.descriptor, isOptional = true)
            element("listDescription", String.serializer().nullable.descriptor, isOptional = true)
            element("targetDate", Long.serializer().nullable.descriptor, isOptional = true)
            element(
                "items",
                ListSerializer(WidgetItemSerializer).nullable.descriptor,
                isOptional = true
            )
            element("deleted", Boolean.serializer().descriptor, isOptional = true)
            element("version", Long.serializer().descriptor, isOptional = true)
        }

    override fun serialize(encoder: Encoder, value: WidgetData) {
        encoder.encodeStructure(descriptor) {
            encodeIntElement(descriptor, 0, value.listId)
            // shouldEncodeElementDefault is true when the format is set to encode defaults; with
            // that off, WidgetData(5, listName = "Gym") writes listName but skips listDescription,
            // targetDate and items.
            if (shouldEncodeElementDefault(descriptor, 1) || value.listName != null) {
                encodeNullableSerializableElement(descriptor, 1, String.serializer().nullable, value.listName)
            }
            if (shouldEncodeElementDefault(descriptor, 2) || value.listDescription != null) {
                encodeNullableSerializableElement(descriptor, 2, String.serializer().nullable, value.listDescription)
            }
            if (shouldEncodeElementDefault(descriptor, 3) || value.targetDate != null) {
                encodeNullableSerializableElement(descriptor, 3, Long.serializer().nullable, value.targetDate)
            }
            if (shouldEncodeElementDefault(descriptor, 4) || value.items != null) {
                encodeNullableSerializableElement(descriptor, 4, ListSerializer(WidgetItemSerializer).nullable, value.items)
            }
            // deleted is written only when true or when defaults are encoded.
            if (shouldEncodeElementDefault(descriptor, 5) || value.deleted) {
                encodeBooleanElement(descriptor, 5, value.deleted)
            }
            if (shouldEncodeElementDefault(descriptor, 6) || value.version != System.currentTimeMillis()) {
                encodeLongElement(descriptor, 6, value.version)
            }
        }
    }

    /**
     * Each local starts at the constructor default so an element the input omits ends up with the
     * value a plain constructor call would give; a missing version takes the clock reading at
     * decode time.
     */
    override fun deserialize(decoder: Decoder): WidgetData =
        decoder.decodeStructure(descriptor) {
            var listId = 0
            // Tracks listId separately because 0 is a valid decoded value and cannot signal
            // absence.
            var listIdSeen = false
            var listName: String? = null
            var listDescription: String? = null
            var targetDate: Long? = null
            var items: List<WidgetItem>? = null
            var deleted = false
            var version = System.currentTimeMillis()

            while (true) {
                when (val i = decodeElementIndex(descriptor)) {
                    0 -> {
                        listId = decodeIntElement(descriptor, 0)
                        listIdSeen = true
                    }
                    1 -> listName = decodeNullableSerializableElement(
                        descriptor,
                        1,
                        String.serializer().nullable,
                        listName
                    )

                    2 -> listDescription = decodeNullableSerializableElement(
                        descriptor,
                        2,
                        String.serializer().nullable,
                        listDescription
                    )

                    3 -> targetDate =
                        decodeNullableSerializableElement(
                            descriptor,
                            3,
                            Long.serializer().nullable,
                            targetDate
                        )

                    4 -> items = decodeNullableSerializableElement(
                        descriptor,
                        4,
                        ListSerializer(WidgetItemSerializer).nullable,
                        items
                    )

                    // deleted and version are non-nullable, so they are read with the primitive
                    // decoders and cannot come back null.
                    5 -> deleted = decodeBooleanElement(descriptor, 5)
                    6 -> version = decodeLongElement(descriptor, 6)
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw UnknownFieldException(i)
                }
            }

            // listId is the only required field
            if (!listIdSeen) {
                // Reports element 0, listId, as missing, so input without it fails instead of
                // yielding listId 0.
                throwMissingFieldException(0, 1, descriptor)
            }

            WidgetData(
                listId = listId,
                listName = listName,
                listDescription = listDescription,
                targetDate = targetDate,
                items = items,
                deleted = deleted,
                version = version
            )
        }

    /**
     * Order must match the descriptor: the nullable wrappers sit exactly on elements 1 to 4.
     */
    override fun childSerializers(): kotlin.Array<KSerializer<*>> = arrayOf(
        Int.serializer(),
        String.serializer().nullable,
        String.serializer().nullable,
        Long.serializer().nullable,
        ListSerializer(WidgetItemSerializer).nullable,
        Boolean.serializer(),
        Long.serializer()
    )
}
