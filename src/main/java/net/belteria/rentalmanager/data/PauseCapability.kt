/*
 * The enum travels as a bare integer: its companion serializer writes each constant's ordinal and
 * reads integers back by position.
 */
package net.belteria.rentalmanager.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PauseCapability.Companion::class)
enum class PauseCapability {
    /**
     * Declaration order fixes the wire numbers, so reordering or inserting constants changes what
     * existing data decodes to.
     */
    unknown,

    onRequest,
    requestAndCloseLock,
    closeLockAndRequest;

    companion object : KSerializer<PauseCapability> {
        /**
         * The INT primitive kind makes formats treat the value as a plain number.
         */
        override val descriptor = PrimitiveSerialDescriptor("API.EndRend", PrimitiveKind.INT)

        override fun deserialize(decoder: Decoder): PauseCapability {
            // An input of 2 yields requestAndCloseLock, while 4 or -1 yields unknown.
            val i = decoder.decodeInt()
            val entries = PauseCapability.entries
            // Ordinals outside the known range fall back to unknown
            return if (i >= 0 && i <= entries.lastIndex) {
                entries[i]
            } else {
                PauseCapability.unknown
            }
        }

        override fun serialize(encoder: Encoder, value: PauseCapability) {
            encoder.encodeInt(value.ordinal)
        }
    }
}
