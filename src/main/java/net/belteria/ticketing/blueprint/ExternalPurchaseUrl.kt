/*
 * Serializable title and URL maps, read from the "Title" and "Url" keys, each through
 * DescriptionSerializer.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExternalPurchaseUrl (
    @SerialName("Title")
    @Serializable(with = DescriptionSerializer::class)
    val title: Map<String, String>,
    @SerialName("Url")
    @Serializable(with = DescriptionSerializer::class)
    val url: Map<String, String>
)
