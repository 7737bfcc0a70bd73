/*
 * Pairs the rental-order creation endpoint path with its serializable request body and response
 * type.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object CreateRentalOrder {
    const val endpoint = "/Rental/CreateRentalOrder"

    @Serializable
    data class Payload(
        val rentalProviderId: String,
        val operatingAreaId: String,
        val isCanceled: Boolean,
        val paymentId: String?,
        val rentalOrderId: Long?,
        val payStatus: String?,
        val commonOptions: List<CommonOption>?,
    )

    /**
     * Each field has a default, so a reply missing any of them still decodes, leaving
     * rentalOrderId at 0 and the rest null.
     */
    @Serializable
    data class Response(
        val rentalOrderId: Long = 0,
        val redirectUrl: String? = null,
        override val error: Error? = null,
    ) : BaseResponse
}
