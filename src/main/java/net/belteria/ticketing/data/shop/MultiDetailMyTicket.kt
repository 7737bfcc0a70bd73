/*
 * Holds one order whose purchase contains several tickets: the nested PurchasedMyTicket list sits
 * beside the order-level fields that MyTicket requires. The class converts itself to and from JSON
 * through the shared jsonTicketingParserEncodingDefaults instance. toJson and fromJson use the
 * same compiler-generated serializer, so JSON written by one can be read back by the other.
 */
package net.belteria.ticketing.data.shop

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.TermsAndConditions
import net.belteria.ticketing.api.JourneyInfo
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/**
 * bookingDate, validFrom and validTo are the only non-nullable properties without defaults, so
 * JSON lacking any of them cannot be decoded. All five DateTime fields go through
 * ISO8601DateTimeSerializer.
 */
@kotlinx.serialization.Serializable
data class MultiDetailMyTicket(

    val purchasedMyTickets: List<PurchasedMyTicket> = listOf(),

    override val ticketName: String = "",
    override val ticketId: String = "",
    override val orderTicketId: String = "",
    override val orderId: String = "",

    @kotlinx.serialization.Serializable(with = ISO8601DateTimeSerializer::class)
    override val bookingDate: DateTime,
    @kotlinx.serialization.Serializable(with = ISO8601DateTimeSerializer::class)
    override val validFrom: DateTime,
    @kotlinx.serialization.Serializable(with = ISO8601DateTimeSerializer::class)
    override val validTo: DateTime,

    override val priceLevel: String = "",
    override val ticketClass: String = "",
    override var price: Double = 0.0,
    override val currency: String = "EUR",
    override var barcode: String = "",
    override val productType: String = "",
    override val orderTicketDetailId: String = "",

    override val tariff: String = "",
    override val productNumber: String = "",
    override val canceled: Boolean = false,
    override val refunded: Boolean = false,
    override val ticketType: String = "",
    override val aboSubType: Int = 0,

    override val authorizationNumber: String = "",

    override var description: String = "",
    override var rawDescriptionMap: Map<String, String>? = null,

    override val orderStatus: Int = -1,
    override val paymentMethod: Int = -1,

    override var termsAndConditions: List<TermsAndConditions>? = null,

    @kotlinx.serialization.Serializable(with = ISO8601DateTimeSerializer::class)
    override val activationFrom: DateTime? = null,
    @kotlinx.serialization.Serializable(with = ISO8601DateTimeSerializer::class)
    override val activationUntil: DateTime? = null,
    override val validityShort: String? = null,
    override val validityLong: String? = null,
    override val journey: List<JourneyInfo>? = null,
    override val deviceId: String? = null
):MyTicket() {
    // The generated serializer() writes the nested purchasedMyTickets list along with the override
    // fields.
    override fun toJson(): String =
        jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)

    companion object {
        // Catching Throwable means malformed text, a missing required date or any other decode
        // error all yield null instead of an exception, so callers must check for null.
        fun fromJson(str: String): MultiDetailMyTicket? {
            return try {
                jsonTicketingParserEncodingDefaults.decodeFromString<MultiDetailMyTicket>(
                    serializer(),
                    str
                )
            } catch (t: Throwable) {
                // A null result does not tell the caller which of these failures happened.
                null
            }
        }
    }
}
