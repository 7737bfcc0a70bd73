/*
 * Holds one purchased ticket as a kotlinx serializable data class that fills in the MyTicket
 * members and adds order, holder, zone, tariff and validity details. Instances round-trip through
 * the shared jsonTicketingParser: toJson encodes the object and the companion's fromJson decodes
 * text back into one, yielding null instead of throwing on bad input. getValidityState classifies
 * the ticket against the moment it is called, so its result can change between calls on the same
 * object.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.TermsAndConditions
import net.belteria.ticketing.api.JourneyInfo
import net.belteria.ticketing.api.TicketOnDepartureDetail
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.jsonTicketingParser

/**
 * Every property except bookingDate, validFrom and validTo has a default, so JSON may omit the
 * rest; a document lacking any of those three cannot be decoded, which fromJson turns into null.
 * ciBoId, usedQuota, orderStatus and paymentMethod default to -1 rather than null.
 */
@Serializable
data class PurchasedMyTicket(
    @SerialName("origin") var origin: String = "",
    @SerialName("originName") var originName: String = "",
    @SerialName("destination") var destination: String? = null,
    @SerialName("destinationName") var destinationName: String? = null,
    @SerialName("areaNumber") var areaNumber: String = "",
    @SerialName("areaName") var areaName: String = "",
    @SerialName("zoneName") var zoneName: String = "",
    @SerialName("zoneId") var zoneId: String = "",
    @SerialName("targetZoneName") var targetZoneName: String = "",
    @SerialName("targetZoneId") var targetZoneId: String = "",
    @SerialName("ticketHolderFullName") var ticketHolderFullName: String = "",
    @SerialName("ticketHolderDateOfBirth") var ticketHolderDateOfBirth: String = "",
    @SerialName("ticketHolderGender") var ticketHolderGender: String = "",
    @SerialName("vatRate") var vatRate: Double = 0.0,
    @SerialName("tariffAreas") val tariffAreas: List<String> = listOf(),
    @SerialName("routeAreas") val routeAreas: List<RelationArea> = listOf(),
    @SerialName("eavCode") val eavCode: String = "",
    @SerialName("ciBoId") val ciBoId: Long = -1,
    @SerialName("tracking") val tracking: OrderResultTracking? = null,
    @SerialName("usedQuota") val usedQuota: Int = -1,
    @SerialName("orderNumber") val orderNumber: String? = null,
    @SerialName("redeemedOn") @Serializable(with = ISO8601DateTimeSerializer::class) val redeemedOn: DateTime? = null,
    @SerialName("validityModel") val validityModel: ValidityModel? = null,
    @SerialName("ticketOnDeparture") val ticketOnDeparture: TicketOnDepartureDetail? = null,
    @SerialName("barcodeNameType") val barcodeNameType: Int = 0,

    // MyTicket overrides
    @SerialName("ticketName") override val ticketName: String = "",
    @SerialName("ticketId") override val ticketId: String = "",
    @SerialName("orderTicketId") override val orderTicketId: String = "",
    @SerialName("orderId") override val orderId: String = "",
    @SerialName("bookingDate") @Serializable(with = ISO8601DateTimeSerializer::class) override val bookingDate: DateTime,
    @SerialName("validFrom") @Serializable(with = ISO8601DateTimeSerializer::class) override val validFrom: DateTime,
    @SerialName("validTo") @Serializable(with = ISO8601DateTimeSerializer::class) override val validTo: DateTime,
    @SerialName("priceLevel") override val priceLevel: String = "",
    @SerialName("ticketClass") override val ticketClass: String = "",
    @SerialName("currency") override val currency: String = "EUR",
    @SerialName("price") override var price: Double = 0.0,
    @SerialName("barcode") override var barcode: String = "",
    @SerialName("productType") override val productType: String = "",
    @SerialName("orderTicketDetailId") override val orderTicketDetailId: String = "",
    @SerialName("tariff") override val tariff: String = "",
    @SerialName("productNumber") override val productNumber: String = "",
    @SerialName("canceled") override val canceled: Boolean = false,
    @SerialName("refunded") override val refunded: Boolean = false,
    @SerialName("ticketType") override val ticketType: String = "",
    @SerialName("aboSubType") override val aboSubType: Int = 0,
    @SerialName("authorizationNumber") override val authorizationNumber: String = "",
    @SerialName("description") override var description: String = "",
    @SerialName("rawDescriptionMap") override var rawDescriptionMap: Map<String, String>? = null,
    @SerialName("orderStatus") override val orderStatus: Int = -1,
    @SerialName("paymentMethod") override val paymentMethod: Int = -1,
    @SerialName("termsAndConditions") override var termsAndConditions: List<TermsAndConditions>? = null,
    @SerialName("activationFrom") @Serializable(with = ISO8601DateTimeSerializer::class) override val activationFrom: DateTime? = null,
    @SerialName("activationUntil") @Serializable(with = ISO8601DateTimeSerializer::class) override val activationUntil: DateTime? = null,
    @SerialName("validityShort") override val validityShort: String? = null,
    @SerialName("validityLong") override val validityLong: String? = null,
    @SerialName("journey") override val journey: List<JourneyInfo>? = null,
    @SerialName("deviceId") override val deviceId: String? = null
) : MyTicket() {

    override fun toJson(): String {
        // serializer() is the generated serializer of this class, so properties appear under their
        // SerialName keys and DateTime fields are written through ISO8601DateTimeSerializer;
        // whether defaulted values are written depends on how jsonTicketingParser is configured.
        return jsonTicketingParser.encodeToString(serializer(), this)
    }

    fun getValidityState() : MyTicketValidityState {
        // now is taken once, so both comparisons below use the same instant.
        val now = DateTime()
        return when {
            // Boundaries are strict: a ticket whose validFrom equals now matches neither this nor
            // the next branch and is reported HISTORIC, as is one whose validTo equals now.
            validFrom > now -> MyTicketValidityState.FUTURE
            // Example: validFrom 08:00, validTo 10:00 and now 09:00 gives ACTIVE; with now 11:00
            // the validTo check fails and the ticket falls through to HISTORIC. A ticket whose
            // validTo lies before its validFrom can never be ACTIVE.
            validFrom < now && validTo > now -> MyTicketValidityState.ACTIVE
            else -> MyTicketValidityState.HISTORIC
        }
    }

    companion object {

        fun fromJson(str: String) : PurchasedMyTicket? {

            // Catching Throwable means malformed text, a missing required date or any error raised
            // inside a serializer all yield the same null, so callers cannot tell the causes apart
            // and must treat null as unreadable input.
            return try {
                jsonTicketingParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
