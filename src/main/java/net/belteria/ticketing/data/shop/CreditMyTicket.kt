/*
 * Defines a JSON-serializable record for a ticket with an allowed and a used quota, which also
 * carries the list of tickets bought against it and fills in the shared MyTicket fields. Encoding
 * and decoding both use jsonTicketingParserEncodingDefaults, so text from toJson goes through the
 * same Json setup that fromJson reads.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.TermsAndConditions
import net.belteria.ticketing.api.JourneyInfo
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/**
 * bookingDate, validFrom and validTo have no default values, so JSON that lacks any of them cannot
 * be decoded. All five date fields are converted through ISO8601DateTimeSerializer.
 */
@Serializable
data class CreditMyTicket(
    val allowedQuota: Int = -1,
    val usedQuota: Int = -1,
    var purchasedMyTickets: List<PurchasedMyTicket> = emptyList(),
    override val ticketName: String = "",
    override val ticketId: String = "",
    override val orderTicketId: String = "",
    override val orderId: String = "",
    @Serializable(with = ISO8601DateTimeSerializer::class) override val bookingDate: DateTime,
    @Serializable(with = ISO8601DateTimeSerializer::class) override val validFrom: DateTime,
    @Serializable(with = ISO8601DateTimeSerializer::class) override val validTo: DateTime,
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
    @Serializable(with = ISO8601DateTimeSerializer::class) override val activationFrom: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class) override val activationUntil: DateTime? = null,
    override val validityShort: String? = null,
    override val validityLong: String? = null,
    override val journey: List<JourneyInfo>? = null,
    override val deviceId: String? = null
) : MyTicket() {

    override fun toJson(): String {
        // serializer() is the serializer that the plugin generates for this class, so every
        // constructor property is written out.
        return jsonTicketingParserEncodingDefaults.encodeToString(
            serializer(),
            this
        )
    }

    companion object {
        /**
         * Being on the companion object, this is called as CreditMyTicket.fromJson(text) without
         * needing an instance.
         */
        fun fromJson(str: String): CreditMyTicket? {
            return try {
                jsonTicketingParserEncodingDefaults.decodeFromString(
                    serializer(),
                    str
                )
            } catch (_: Throwable) {
                // Any failure gives null instead of an exception, such as malformed text, a
                // missing required date or a value of the wrong type, so callers must check for
                // null.
                null
            }
        }
    }
}
