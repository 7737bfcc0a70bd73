/*
 * Serializable reservation record whose start and expiry times are encoded and decoded with
 * ISO8601DateTimeSerializer.
 */
package net.belteria.rentalmanager.data

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * placeId and placeName are nullable, so a reservation may have no place attached.
 */
@Serializable
data class Reservation(
    val id: Int,
    val placeId: String?,
    val placeName: String?,
    val vehicleCount: Int,
    val provider: Provider,
    val type: Int,
    val state: Int,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val startsOn: DateTime,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val expiresOn: DateTime,
)
