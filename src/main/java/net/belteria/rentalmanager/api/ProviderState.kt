package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import net.belteria.rentalmanager.data.Provider

/**
 * A provider and whether the user is registered with it.
 */
@Serializable
data class ProviderState(val provider: Provider, val registered: Boolean)
