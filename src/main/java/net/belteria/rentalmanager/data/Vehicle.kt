/*
 * Serializable vehicle record whose operating area may be null.
 */
package net.belteria.rentalmanager.data

import kotlinx.serialization.Serializable

@Serializable
data class Vehicle(
    val id: String,
    val code: String,
    val type: Int,
    val operatingArea: OperatingArea?,
)
