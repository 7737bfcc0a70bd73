package net.belteria.ticketing.data.shop

import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.ticketing.extension.add

/**
 * FUTURE before validFrom, ACTIVE strictly between validFrom and validTo, HISTORIC otherwise.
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
 * Returns null when validityModel is null, the period is unknown or unsupported, or any expiry
 * names a specific weekday.
 */
public fun OrderResultTicket.calculateValidToFromValidityModel(
    validFrom: DateTime,
    timeZone: String
): DateTime? {
    return validityModel?.let { validityModel ->
        if (validityModel.period == ValidityModelPeriod.Unknown) {
            Logging.logger("OrderResultTicket").error {
                "Unknown value ${validityModel.period.name} for ValidityModelPeriod. Cannot calculate validTo"
            }
            return null
        }
        val startTime = when (validityModel.period) {
            // Minutes returns at once, so the expiry list and timeZone are never used for it.
            ValidityModelPeriod.Minutes -> return validFrom.add(
                minutes = validityModel.minutes
            )
            // Midnight of validFrom's year, month and day in timeZone, plus one day. With an Any
            // expiry of 180 minutes, a ticket valid from 14:30 on the 3rd ends at 03:00 on the
            // 4th.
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
        // The weekday check runs first, so one specific-weekday expiry gives null even if an Any
        // expiry exists.
        startTime?.let { time ->
            // Only expiries that apply to any weekday are supported
            validityModel.expiryList.firstOrNull { expiry -> expiry.weekDay != ValidityModelExpiry.Any }
                ?.let {
                    Logging.logger("OrderResultTicket").error {
                        "Unknown/Unsupported value ${it.weekDay.name} for ValidityModelExpiry. Cannot calculate validTo"
                    }
                    return null
                }

            // With no Any expiry, the day boundary itself is validTo.
            validityModel.expiryList.firstOrNull { expiry -> expiry.weekDay == ValidityModelExpiry.Any }
                ?.let { time.add(minutes = it.expiryMinutes) } ?: time
        }
    }
}
