/*
 * Payload to pause an order: its id and provider, plus an optional coordinate written as a
 * latitude/longitude object through CoordinateSerializer. The reply holds a booking or an error.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer

object PauseRent {
    const val endpoint = "/Rental/PauseRent"

    @Serializable
    data class Payload(
        val orderId: Long,
        val providerId: String,
        @Serializable(with = CoordinateSerializer::class)
        val coord: Coordinate?,
    )

    @Serializable
    data class Response(
        val booking: Booking? = null,
        override val error: Error? = null,
    ) : BaseResponse
}
