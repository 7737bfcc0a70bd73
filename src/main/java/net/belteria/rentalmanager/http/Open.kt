/*
 * Payload for the open call on an order: its id and provider, with an optional vehicle and
 * operating area; the reply carries a booking or an error.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object Open {
    const val endpoint = "/Rental/Open"

    @Serializable
    data class Payload(
        val vehicleId: String?,
        val orderId: Long,
        val providerId: String,
        val operatingAreaId: String?,
        val operatingAreaName: String?,
    )

    @Serializable
    data class Response(
        val booking: Booking? = null,
        override val error: Error? = null,
    ) : BaseResponse
}
