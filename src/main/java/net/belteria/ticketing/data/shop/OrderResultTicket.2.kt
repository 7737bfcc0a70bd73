package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.api.JourneyInfo

/**
 * Maps the PascalCase JSON keys of an order result ticket. Only Id, ValidFrom and ValidTo have no
 * default, so decoding fails when any of them is missing; the dates are parsed by
 * ISO8601DateTimeSerializer. A missing optional key takes its default (both quotas become -1),
 * while under default Json settings a key sent as null stays null, except ShoppingCart, which is
 * non-nullable.
 */
@Serializable
data class OrderResultTicket(
    @SerialName("Id")
    val id: Long,
    @SerialName("TicketId")
    val ticketId: String? = "",
    @SerialName("TicketName")
    val ticketName: String? = "",
    @SerialName("Refunded")
    val refunded: Boolean? = false,
    @SerialName("Price")
    val price: Double? = 0.0,
    @SerialName("Refund")
    val refund: Double? = 0.0,
    @SerialName("ValidFrom")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val validFrom: DateTime,
    @SerialName("ValidTo")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val validTo: DateTime,
    @SerialName("AllowedQuota")
    val allowedQuota: Int? = -1,
    @SerialName("UsedQuota")
    val usedQuota: Int? = -1,
    @SerialName("PriceLevel")
    val priceLevel: String? = "",
    @SerialName("TicketType")
    val ticketType: TicketType? = null,
    @SerialName("AboSubType")
    val aboSubType: AboSubType? = null,
    @SerialName("TicketClass")
    val ticketClass: String? = "",
    @SerialName("EavCode")
    val eavCode: String? = "",
    @SerialName("Tariff")
    val tariff: String? = "",
    @SerialName("Details")
    val details: List<OrderResultTicketDetail>? = listOf(),
    @SerialName("ProductNumber")
    val productNumber: String? = "",
    @SerialName("Canceled")
    val canceled: Boolean? = false,
    @SerialName("AuthorizationNumber")
    val authorizationNumber: String? = "",
    @SerialName("ActivationFrom")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val activationFrom: DateTime? = null,
    @SerialName("ActivationUntil")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val activationUntil: DateTime? = null,
    @SerialName("ValidityModel")
    val validityModel: ValidityModel? = null,
    @SerialName("ShoppingCart")
    val shoppingCart: List<OrderResultShoppingCartItem> = listOf(),
    @SerialName("Journey")
    val journey: List<JourneyInfo>? = null,
    @SerialName("DeviceId")
    val deviceId: String? = null,
)
