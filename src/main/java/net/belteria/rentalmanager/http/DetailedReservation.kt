/*
 * Fetches a single reservation by its Long id, with the provider optional; the reply carries the
 * reservation or an error, each null when absent.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object DetailedReservation {
    const val endpoint = "/Rental/DetailedReservation"

    @Serializable
    data class Payload(
        val reservationId: Long,
        val providerId: String?,
    )

    @Serializable
    data class Response(
        val reservation: Reservation? = null,
        override val error: Error? = null,
    ) : BaseResponse
}
