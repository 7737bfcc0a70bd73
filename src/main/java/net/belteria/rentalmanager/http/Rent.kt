/*
 * Bundles an endpoint path with a serializable request body, whose fields are all nullable, and a
 * response that may carry a booking or an error.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object Rent {
    const val endpoint = "/Rental/Rent"

    @Serializable
    data class Payload(
        val vehicleId: String?,
        val vehicleType: Int?,
        val location: Location?,
        val rentalProviderId: String?,
        val reservationId: String?,
        val operatingAreaId: String?,
        val operatingAreaName: String?,
        val pricingId: String?,
        val commonOption: List<CommonOption>?
    )

    /**
     * Both fields default to null, so decoding succeeds when either key is missing from the input.
     */
    @Serializable
    data class Response(
        val booking: Booking? = null,
        override val error: Error? = null
    ) : BaseResponse
}
