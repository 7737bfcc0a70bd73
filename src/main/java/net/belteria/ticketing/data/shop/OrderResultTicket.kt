/*
 * Decodes one ticket record from an order result into a data class, mapping its PascalCase JSON
 * keys to Kotlin properties. Two extensions work on the decoded data. `getValidityState` compares
 * the validity window with the current instant. `calculateValidToFromValidityModel` derives an end
 * of validity from the attached validity model, its period and its expiry list.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.api.JourneyInfo
import net.belteria.ticketing.extension.add

/**
 * Only `id`, `validFrom` and `validTo` have no default, so a record without them fails to decode.
 * Other missing keys fall back to empty strings, `false`, `0.0`, `-1` for the quotas, or `null`.
 * An explicit JSON `null` on a nullable field stays `null`.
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

/**
 * Uses the `DateTime` built with no arguments as the reference instant, so repeated calls can give
 * different answers. The bounds are strict. A ticket whose `validFrom` equals that instant is
 * neither FUTURE nor ACTIVE, so it is reported as HISTORIC, and so is any ticket whose `validTo`
 * is at or before it.
 */
public fun OrderResultTicket.getValidityState(): MyTicketValidityState {
    val now = DateTime()
    return if (validFrom > now) {
        MyTicketValidityState.FUTURE
    } else {
        if (validFrom < now && validTo > now) {
            MyTicketValidityState.ACTIVE
        } else {
            MyTicketValidityState.HISTORIC
        }
    }
}

/**
 * The `validFrom` parameter shadows the property of the same name, and only the parameter is used.
 * The result is `null` when `validityModel` is null, when the period is Unknown, Week, Month or
 * any other unhandled value, or when an expiry targets a specific weekday.
 */
public fun OrderResultTicket.calculateValidToFromValidityModel(
    validFrom: DateTime,
    timeZone: String
): DateTime? {
    // Because `let` is inline, each `return null` inside it exits the whole function, not just the
    // lambda.
    return validityModel?.let { validityModel ->
        if (validityModel.period == ValidityModelPeriod.Unknown) {
            Logging.logger("OrderResultTicket").error {
                "Unknown value ${validityModel.period.name} for ValidityModelPeriod. Cannot calculate validTo"
            }
            return null
        }
        val startTime = when (validityModel.period) {
            // Minutes returns at once with `validFrom` plus the model's minutes, so the expiry
            // list is never consulted for this period.
            ValidityModelPeriod.Minutes -> return validFrom.add(
                minutes = validityModel.minutes
            )
            // The date is rebuilt from only the year, month and day of `validFrom` in `timeZone`,
            // so the time of day is not passed on. For example, a `validFrom` on the 10th gives a
            // start of the 11th.
            ValidityModelPeriod.Day -> DateTime(
                year = validFrom.year,
                month = validFrom.month,
                day = validFrom.day,
                tz = timeZone
            ).add(days = 1)
            ValidityModelPeriod.Week -> {
                Logging.logger("OrderResultTicket").error {
                    "Unsupported value ${validityModel.period.name} for ValidityModelPeriod. Cannot calculate validTo"
                }
                return null
            }
            ValidityModelPeriod.SevenDays -> DateTime(
                year = validFrom.year,
                month = validFrom.month,
                day = validFrom.day,
                tz = timeZone
            ).add(days = 7)
            ValidityModelPeriod.Month -> {
                Logging.logger("OrderResultTicket").error {
                    "Unsupported value ${validityModel.period.name} for ValidityModelPeriod. Cannot calculate validTo"
                }
                return null
            }
            else -> null
        }
        // `startTime` is null only from the `else` branch, and in that case the whole result is
        // `null`.
        startTime?.let { time ->
            // Only expiries that apply to any weekday are supported
            validityModel.expiryList.firstOrNull { expiry -> expiry.weekDay != ValidityModelExpiry.Any }
                ?.let {
                    // A single weekday-specific entry anywhere in the list rejects the whole
                    // model, even if `Any` entries are also present.
                    Logging.logger("OrderResultTicket").error {
                        "Unknown/Unsupported value ${it.weekDay.name} for ValidityModelExpiry. Cannot calculate validTo"
                    }
                    return null
                }

            // Only the first `Any` entry counts. For example, a Day start on the 11th with
            // `expiryMinutes` 180 yields the 11th plus 180 minutes. With no `Any` entry, the start
            // itself is returned.
            validityModel.expiryList.firstOrNull { expiry -> expiry.weekDay == ValidityModelExpiry.Any }
                ?.let { time.add(minutes = it.expiryMinutes) } ?: time
        }
    }
}
