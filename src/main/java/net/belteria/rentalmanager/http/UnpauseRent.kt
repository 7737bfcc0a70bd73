/*
 * Defines the rental unpause call: its endpoint path, the order and provider ids it sends, and a
 * reply holding an optional booking or error.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object UnpauseRent {
    const val endpoint = "/Rental/UnpauseRent"

    @Serializable
    data class Payload(
        val orderId: Long,
        val providerId: String,
    )

    @Serializable
    data class Response(
        val booking: Booking? = null,
        override val error: Error? = null,
    ) : BaseResponse
}
