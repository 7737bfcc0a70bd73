package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime

/**
 * A booking as the server sends it; rentalState is the raw state value.
 */
@Serializable
data class Booking(
    val id: Long,
    val externalRentalCode: String? = null,
    val externalRentalId: String? = null,
    val rentalProvider: RentalProvider,
    val origin: Location? = null,
    val destination: Location? = null,
    val vehicle: Vehicle? = null,
    val startingTime: DateTime? = null,
    val endingTime: DateTime? = null,
    val rentalState: Int,
    val costs: Costs? = null,
)
