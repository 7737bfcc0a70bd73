package net.belteria.rentalmanager.data

import kotlinx.serialization.Serializable

/**
 * The price of a rental; grossPrice = netPrice + vat.
 */
@Serializable
data class Costs(
    val currency: String?,
    val netPrice: Double?,
    val vatRate: Double?,
    val grossPrice: Double?,
    val vat: Double?,
)
