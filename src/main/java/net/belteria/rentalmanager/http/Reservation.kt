/*
 * A reservation as the server sends it. Its type and state stay raw integers, and startsOn and
 * expiresOn are read from ISO 8601 text, where a time without an offset counts as UTC.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime

@Serializable
data class Reservation(
    val id: Int,
    val placeId: String? = null,
    val placeName: String? = null,
    val vehicleCount: Int,
    val rentalProvider: RentalProvider,
    val reservationType: Int,
    val reservationState: Int,
    val startsOn: DateTime,
    val expiresOn: DateTime,
)
