/*
 * Payload for creating a reservation: the vehicle count and provider, with an optional place,
 * vehicle and operating area. Start and end are written as ISO 8601 text with offset. The reply
 * holds the reservation or an error.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime

object CreateReservation {
    const val endpoint = "/Rental/CreateReservation"

    @Serializable
    data class Payload(
        val placeId: String?,
        val start: DateTime,
        val end: DateTime,
        val vehicleId: String?,
        val vehicleCount: Int,
        val rentalProviderId: String,
        val operatingAreaId: String?,
        val operatingAreaName: String?,
    )

    @Serializable
    data class Response(
        val reservation: Reservation? = null,
        override val error: Error? = null,
    ) : BaseResponse
}
