/*
 * Maps a product JSON object with capitalized keys onto the shared ProductBlueprint fields, plus
 * child-specific price, passenger, parking and option data.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so a missing key yields an empty string, empty list, null or
 * false. An explicit JSON null still gives null, even for the lists. PriceLevel entries may
 * themselves be null. The custom option fields stay raw JsonObject, so their inner layout is not
 * checked here.
 */
@Serializable
data class ChildProductBlueprint(
    @SerialName("EfaId") override val efaId: String? = "",
    @SerialName("Description") @Serializable(DescriptionSerializer::class) override val description: Map<String, String>? = null,
    @SerialName("Name") override val name: String? = "",
    @SerialName("ShortDescription") @Serializable(DescriptionSerializer::class) override val shortDescription: Map<String, String>? = null,

    @SerialName("ParkingPlace") val parkingPlace: List<String>? = emptyList(),
    @SerialName("PassengerType") val passengerType: List<String>? = emptyList(),
    @SerialName("PriceLevel") val priceLevels: List<String?>? = emptyList(),
    @SerialName("Price") val price: Double? = null,
    @SerialName("PriceLevelDisplay") val priceLevelDisplay: String? = null,
    @SerialName("Persons") val persons: List<Int>? = emptyList(),

    @SerialName("CustomOptionsRequired") val customOptionsRequiredBlueprint: JsonObject? = null,
    @SerialName("CustomOptionsOptional") val customOptionsOptionalBlueprint: JsonObject? = null,

    @SerialName("JpOnly") override val jpOnly: Boolean = false,
    @SerialName("FirstClass") val firstClass: Boolean = false,
) : ProductBlueprint()
