/*
 * Payload to end a rental order with its provider, plus an optional operating area, external
 * rental id and location; the reply gives a booking or an error.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object EndRent {
    const val endpoint = "/Rental/EndRent"

    @Serializable
    data class Payload(
        val providerId: String,
        val orderId: Long,
        val operatingAreaId: String?,
        val operatingAreaName: String?,
        val externalRentalId: String?,
        val location: Location?,
    )

    @Serializable
    data class Response(
        val booking: Booking? = null,
        override val error: Error? = null,
    ) : BaseResponse
}
