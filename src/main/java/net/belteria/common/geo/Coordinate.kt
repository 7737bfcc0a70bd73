/*
 * Holds a latitude/longitude pair, plus a serializer that copies it into a private serializable
 * surrogate with the same two fields. JSON is written and read through that surrogate, and
 * deserialize builds a new Coordinate from the surrogate it reads.
 */
package net.belteria.common.geo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A WGS84 position in degrees.
 */
data class Coordinate(val latitude: Double, val longitude: Double)

/**
 * Writes a Coordinate as {"latitude": .., "longitude": ..}.
 */
object CoordinateSerializer : KSerializer<Coordinate> {
    /**
     * The surrogate's generated serializer does the encoding, and its field names become the keys.
     */
    @Serializable
    private class Surrogate(val latitude: Double, val longitude: Double)

    /**
     * Reusing the surrogate's descriptor keeps the declared shape matched to what serialize
     * writes.
     */
    override val descriptor = Surrogate.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Coordinate) =
        encoder.encodeSerializableValue(Surrogate.serializer(), Surrogate(value.latitude, value.longitude))

    override fun deserialize(decoder: Decoder): Coordinate =
        decoder.decodeSerializableValue(Surrogate.serializer()).let { Coordinate(it.latitude, it.longitude) }
}
