/*
 * Serializable pairing of an identifier with a name that may be null.
 */
package net.belteria.rentalmanager.data

import kotlinx.serialization.Serializable

@Serializable
data class OperatingArea(
    val id: String,
    val name: String?,
)
