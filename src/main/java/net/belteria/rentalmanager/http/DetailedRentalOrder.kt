/*
 * Asks for one rental order by its id and an optional provider; the reply's rentalOrder is a
 * server Booking, or null beside an error.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object DetailedRentalOrder {
    const val endpoint = "/Rental/DetailedRentalOrder"

    @Serializable
    data class Payload(
        val orderId: Long,
        val providerId: String?,
    )

    @Serializable
    data class Response(
        val rentalOrder: Booking? = null,
        override val error: Error? = null,
    ) : BaseResponse
}
