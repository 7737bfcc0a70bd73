/*
 * Confirms a cancelled reservation by the id of its booking.
 */
package net.belteria.rentalmanager.data

import kotlinx.serialization.Serializable

@Serializable
data class CanceledReservation(val bookingId: Int)
