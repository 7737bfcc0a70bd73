/*
 * Asks for the state of an order, given its id and provider plus an optional vehicle and operating
 * area. The reply wraps a Status, whose status text and integer type are kept raw, or an error.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object State {
    const val endpoint = "/Rental/State"

    @Serializable
    data class Payload(
        val vehicleId: String?,
        val orderId: Long,
        val providerId: String,
        val operatingAreaId: String?,
        val operatingAreaName: String?,
    )

    /** The state of a rental: its status text and its raw type. */
    @Serializable
    data class Status(
        val status: String,
        val type: Int,
    )

    @Serializable
    data class Response(
        val state: Status? = null,
        override val error: Error? = null,
    ) : BaseResponse
}
