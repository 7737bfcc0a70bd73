/*
 * Serializable provider record with its capabilities nested as a Capabilities object.
 */
package net.belteria.rentalmanager.data

import kotlinx.serialization.Serializable

@Serializable
data class Provider(
    val id: String,
    val name: String,
    val customerType: Int,
    val active: Boolean,
    val capabilities: Capabilities
)
