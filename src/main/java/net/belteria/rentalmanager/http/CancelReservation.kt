/*
 * The payload names a reservation by its id and its provider; the reply carries the cancelled
 * booking id or an error.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object CancelReservation {
    const val endpoint = "/Rental/CancelReservation"

    @Serializable
    data class Payload(
        val reservationId: Int,
        val provider: String,
    )

    @Serializable
    data class Response(
        val canceledReservation: CanceledReservation? = null,
        override val error: Error? = null,
    ) : BaseResponse
}
