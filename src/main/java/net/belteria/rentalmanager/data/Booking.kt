package net.belteria.rentalmanager.data

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime

/**
 * A rental (booking) of a vehicle, from its start until it ends.
 */
@Serializable
data class Booking(
    val id: Long,
    val externalVehicleId: String?,
    val externalBookingId: String?,
    val rentalProvider: Provider,
    val origin: Location?,
    val destination: Location?,
    val vehicle: Vehicle?,
    val startingTime: DateTime?,
    val endingTime: DateTime?,
    val rentalState: RentalState,
    val costs: Costs?,
)
