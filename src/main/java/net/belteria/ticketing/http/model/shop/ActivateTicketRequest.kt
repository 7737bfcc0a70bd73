/*
 * Groups the JSON shapes for a ticket activation call: a Payload wraps ActivationTicket entries
 * for the request, and Response holds the resulting orders next to an error field.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

class ActivateTicketRequest {

    /**
     * Both validity dates go through ISO8601DateTimeSerializer; validUntil defaults to null, so
     * input that lacks it still decodes.
     */
    @Serializable
    data class ActivationTicket(
        @SerialName("TicketDetailId")
        val ticketDetailId: Long,

        @SerialName("TicketId")
        val ticketId: Long,

        @SerialName("ValidFrom")
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val validFrom: DateTime,

        @SerialName("ValidUntil")
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val validUntil: DateTime? = null
    )

    @Serializable
    data class Payload(
        @SerialName("Tickets")
        val tickets:  List<ActivationTicket>
    )

    /**
     * Orders defaults to null when absent, while error implements the IResponse contract.
     */
    @Serializable
    data class Response(
        @SerialName("Orders")
        val orders: List<OrderResult>? = null,

        @SerialName("Error")
        override val error: ResponseError?
    ) : IResponse
}
