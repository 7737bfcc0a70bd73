/*
 * The same payload shape as the active-rentals call, sent to the historic-rentals endpoint; the
 * reply holds a list of bookings or an error.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object HistoricRentals {
    const val endpoint = "/Rental/HistoricRentals"

    @Serializable
    data class Payload(
        val providerIds: List<String>?,
        val maxNumber: Int,
        val index: Int,
    )

    @Serializable
    data class Response(
        val bookings: List<Booking>? = null,
        override val error: Error? = null,
    ) : BaseResponse
}
