/*
 * Reads and writes the provider's end-of-rent mode as a bare integer, the entry's position in
 * declaration order; the companion object is itself the serializer, bound to the enum by the
 * annotation above it.
 */
package net.belteria.rentalmanager.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = EndRentCapability.Companion::class)
enum class EndRentCapability {
    /**
     * Sits at 0 and also serves as the fallback, so a value read as 7 is written back as 0.
     */
    unknown,

    onRequest,
    requestAndCloseLock,
    closeLockAndRequest;

    companion object : KSerializer<EndRentCapability> {
        override val descriptor = PrimitiveSerialDescriptor("API.EndRent", PrimitiveKind.INT)

        override fun deserialize(decoder: Decoder): EndRentCapability {
            val i = decoder.decodeInt()
            val entries = EndRentCapability.entries
            // Ordinals outside the known range fall back to unknown
            return if (i >= 0 && i <= entries.lastIndex) {
                // 2 decodes to requestAndCloseLock, while 7 or -1 decode to unknown.
                entries[i]
            } else {
                EndRentCapability.unknown
            }
        }

        override fun serialize(encoder: Encoder, value: EndRentCapability) {
            // Reordering or inserting entries changes every number sent and read.
            encoder.encodeInt(value.ordinal)
        }
    }
}
