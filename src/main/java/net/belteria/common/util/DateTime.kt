package net.belteria.common.util

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A point in time together with the UTC offset it was given in.
 */
@Serializable(with = ISO8601DateTimeSerializer::class)
data class DateTime(val value: OffsetDateTime) {
    /** ISO 8601 with offset, e.g. "2024-06-13T21:45:17+02:00". */
    fun toISO8601(): String = value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    companion object {
        /** Reads ISO 8601 text; a time without an offset is taken as UTC. */
        fun fromISO8601(text: String): DateTime = DateTime(
            runCatching { OffsetDateTime.parse(text) }
                .getOrElse { LocalDateTime.parse(text).atOffset(ZoneOffset.UTC) }
        )
    }
}

/**
 * Writes and reads a DateTime as ISO 8601 text.
 */
object ISO8601DateTimeSerializer : KSerializer<DateTime> {
    override val descriptor = PrimitiveSerialDescriptor("net.belteria.common.util.DateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DateTime) = encoder.encodeString(value.toISO8601())

    override fun deserialize(decoder: Decoder): DateTime = DateTime.fromISO8601(decoder.decodeString())
}
