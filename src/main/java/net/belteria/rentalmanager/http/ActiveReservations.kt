/*
 * Payload and reply for the active-reservations call; the reply holds a list of reservations or an
 * error, and either may be missing.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object ActiveReservations {
    const val endpoint = "/Rental/ActiveReservations"

    @Serializable
    data class Payload(
        val providerIds: List<String>?,
        val maxNumber: Int,
        val index: Int,
    )

    @Serializable
    data class Response(
        val reservations: List<Reservation>? = null,
        override val error: Error? = null,
    ) : BaseResponse
}
