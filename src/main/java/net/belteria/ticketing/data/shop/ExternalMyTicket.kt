/*
 * Models one purchased ticket record as a serializable subtype of MyTicket and converts it to and
 * from JSON through the shared jsonTicketingParserEncodingDefaults instance. The three required
 * dates and the optional activation dates pass through ISO8601DateTimeSerializer, and fromJson
 * reads back what toJson writes.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.TermsAndConditions
import net.belteria.ticketing.api.JourneyInfo
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/**
 * bookingDate, validFrom and validTo have no defaults, so JSON without them fails to decode; every
 * other absent key takes its default, such as orderStatus -1 or currency "EUR". price, barcode,
 * description, rawDescriptionMap and termsAndConditions are var and can change after decoding.
 */
@Serializable
data class ExternalMyTicket(
    val created: String = "",
    val areaNumber: String = "",
    val externalTicketId: String = "",
    val userId: String = "",
    val zones: List<RelationArea>? = null,
    override val ticketName: String = "",
    override val ticketId: String = "",
    override val orderTicketId: String = "",
    override val orderId: String = "",
    @Serializable(with = ISO8601DateTimeSerializer::class)
    override val bookingDate: DateTime,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    override val validFrom: DateTime,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    override val validTo: DateTime,
    override val priceLevel: String = "",
    override val ticketClass: String = "",
    override val currency: String = "EUR",
    override var price: Double = 0.0,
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
    @Serializable(with = ISO8601DateTimeSerializer::class)
    override val activationFrom: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    override val activationUntil: DateTime? = null,
    override val validityShort: String? = null,
    override val validityLong: String? = null,
    override val journey: List<JourneyInfo>? = null,
    override val deviceId: String? = null,
) : MyTicket() {
    // Uses this class's generated serializer, so the output covers every constructor property, the
    // overridden MyTicket ones included.
    override fun toJson(): String = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)

    companion object {
        // Returns null if the string can't be parsed.
        fun fromJson(str: String): ExternalMyTicket? = runCatching {
            // runCatching catches any exception thrown while decoding, for example a
            // SerializationException when bookingDate is missing, and getOrNull turns it into
            // null.
            jsonTicketingParserEncodingDefaults.decodeFromString(serializer(), str)
        }.getOrNull()
    }
}
