/*
 * The server's form of a cancelled reservation: only its booking id.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

@Serializable
data class CanceledReservation(val bookingId: Int)
