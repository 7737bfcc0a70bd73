/*
 * Holds the trip data attached to an order result: origin, destination, departure and arrival
 * times, and a trip ID. Every field is optional. Missing strings default to empty and missing
 * times to `null`, with times read as ISO 8601.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

@Serializable
public data class OrderResultTracking(
    @SerialName("Origin")
    val origin: String? = "",
    @SerialName("Destination")
    val destination: String? = "",
    @SerialName("Departure")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val departure: DateTime? = null,
    @SerialName("Arrival")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val arrival: DateTime? = null,
    @SerialName("TripId")
    val tripId: String? = ""
)
