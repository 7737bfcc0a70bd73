/*
 * Models a vehicle record for kotlinx.serialization; when decoding, only vehicleType is required,
 * and other missing fields become null.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

@Serializable
data class Vehicle(
    val id: String? = null,
    val code: String? = null,
    val operatingAreaId: String? = null,
    val operatingAreaName: String? = null,
    val vehicleType: Int
)
