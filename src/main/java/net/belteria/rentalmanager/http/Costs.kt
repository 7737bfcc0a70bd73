/*
 * A rental's price as the server sends it; missing fields decode as null.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

@Serializable
data class Costs(
    val currency: String? = null,
    val netPrice: Double? = null,
    val vatRate: Double? = null,
    val grossPrice: Double? = null,
    val vat: Double? = null,
)
