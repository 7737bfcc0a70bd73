package net.belteria.rentalmanager.data

import kotlinx.serialization.Serializable

/**
 * What a provider offers: registration, and per operating area the rental functions.
 */
@Serializable
data class Capabilities(
    val register: Boolean,
    val unregister: Boolean,
    val operatingAreaCapabilities: List<OperatingAreaCapabilities>,
)
