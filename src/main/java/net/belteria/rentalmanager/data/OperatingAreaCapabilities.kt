/*
 * Carries per-area capability data as a serializable value, combining boolean flags, integer
 * limits, nested end-rent and pause capability objects, optional contact details and an optional
 * list of strings.
 */
package net.belteria.rentalmanager.data

import kotlinx.serialization.Serializable

/**
 * Every property lacks a default, so decoding requires each key, even the nullable ones, unless
 * the format relaxes this; EndRentCapability, PauseCapability and Contact must be serializable
 * too.
 */
@Serializable
data class OperatingAreaCapabilities(
    val operatingAreaId: String?,
    val rent: Boolean,
    val endRent: EndRentCapability,
    val pause: PauseCapability,
    val unpause: Boolean,
    val state: Boolean,
    val activeRentals: Boolean,
    val open: Boolean,
    val credit: Boolean,
    val updateReservation: Boolean,
    val reservation: Boolean,
    val reservationDuration: Int,
    val reservationVehicleMaxCount: Int,
    val cancelReservation: Boolean,
    val updateUidCard: Boolean,
    val locationTransfer: Int,
    val contact: Contact?,
    val idVerification: List<String>?,
    val endRidePhoto : Boolean,
    val vehicleType: Int,
    val pricingId: Boolean
)
