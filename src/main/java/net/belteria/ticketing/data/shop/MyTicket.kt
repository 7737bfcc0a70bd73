/*
 * Defines the fields that every variant of this sealed, serializable ticket type must supply: IDs
 * that tie the ticket to its order and order detail, a validity window, pricing, status flags and
 * optional journey, activation and terms data. Most members are read-only. The barcode,
 * description, price, raw description map and terms are `var`, so holders can replace them after
 * the ticket is built. Each subclass also provides its own `toJson` text form.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.ticketing.TermsAndConditions
import net.belteria.ticketing.api.JourneyInfo

@Serializable
public sealed class MyTicket {

    public abstract val ticketId: String
    public abstract val orderTicketId: String
    public abstract val orderTicketDetailId: String
    public abstract val orderId: String
    public abstract var barcode: String
    public abstract var description: String
    public abstract val ticketName: String
    public abstract var price: Double
    public abstract val currency: String
    public abstract val validFrom: DateTime
    public abstract val validTo: DateTime
    public abstract val productType: String
    public abstract val ticketType: String
    public abstract val ticketClass: String
    public abstract val validityShort: String?
    public abstract val validityLong: String?
    public abstract val productNumber: String
    public abstract val aboSubType: Int
    public abstract val refunded: Boolean
    public abstract val canceled: Boolean
    public abstract val orderStatus: Int
    public abstract val paymentMethod: Int
    public abstract val authorizationNumber: String
    public abstract val deviceId: String?
    public abstract val bookingDate: DateTime
    public abstract val tariff: String
    public abstract val priceLevel: String
    public abstract val journey: List<JourneyInfo>?
    public abstract val activationFrom: DateTime?
    public abstract val activationUntil: DateTime?
    public abstract var rawDescriptionMap: Map<String, String>?
    public abstract var termsAndConditions: List<TermsAndConditions>?
    public abstract fun toJson(): String
}
