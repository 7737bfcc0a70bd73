/*
 * Holds this package's logger and turns a Passenger into a string map. Each key is added only when
 * its value is present, so null and empty names are left out. Gender becomes a single letter.
 */
package net.belteria.ticketing.generators.order

import net.belteria.common.logger.Logging
import net.belteria.ticketing.Gender
import net.belteria.ticketing.Passenger

internal val logger = Logging.logger("OrderGenerator")

internal fun Passenger.toMap(): Map<String, String> = buildMap {
    if (!lastName.isNullOrEmpty()) {
        put("LastName", lastName)
    }
    if (!firstName.isNullOrEmpty()) {
        put("FirstName", firstName)
    }
    birthDate?.let {
        put("Dob", it.toString())
    }
    gender?.let {
        put(
            "Gender", when (it) {
                Gender.FEMALE -> "f"
                Gender.MALE -> "m"
                Gender.DIVERSE -> "x"
            }
        )
    }
}
