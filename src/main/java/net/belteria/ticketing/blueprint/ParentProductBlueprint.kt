/*
 * Describes one parent product as a serializable Kotlin class whose properties are read from and
 * written to PascalCase JSON keys through @SerialName. The class nests its child products as a
 * list of ChildProductBlueprint. Its category and option blocks and the payment-method blacklist
 * stay as untyped JsonObject or JsonArray values. Dates go through a custom DateTime serializer,
 * and the two description fields go through DescriptionSerializer into string maps. Five
 * properties override members of ProductBlueprint.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Only validFrom has no default, so decoding fails with a missing-field error when the
 * ProductValidFrom key is absent, while every other absent key takes its default, such as Sort as
 * -1 or TotalCredit as 1. Nullable fields with non-null defaults tell absence from an explicit
 * null. A missing PreSale key becomes "", but "PreSale": null stays null.
 */
@Serializable
public data class ParentProductBlueprint (
    @SerialName("AreaRestriction")
    val areaRestriction: String? = null,

    @SerialName("Sort")
    val sort: Int = -1,

    @SerialName("Tariff")
    val tariff: String = "",

    @SerialName("TariffDisplay")
    val tariffDisplay: String = "",

    @SerialName("ProductValidFrom")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val validFrom: DateTime,

    @SerialName("ProductValidUntil")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val validUntil: DateTime? = null,

    @SerialName("Selection")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val selection: DateTime? = null,

    @SerialName("ProductChild")
    val childProducts: List<ChildProductBlueprint> = listOf(),

    @SerialName("ProductCategory")
    val productCategoryBlueprint: JsonObject? = null,

    @SerialName("CustomOptionsRequired")
    val customOptionsRequiredBlueprint: JsonObject? = null,

    @SerialName("CustomOptionsOptional")
    val customOptionsOptionalBlueprint: JsonObject? = null,

    @SerialName("ConfigurableOptions")
    val configurableOptionsBlueprint: JsonObject? = null,

    @SerialName("PreSale")
    val preSale: String? = "",

    @SerialName("TotalCredit")
    val totalCredit: Int? = 1,

    @SerialName("EfaId")
    override val efaId: String? = "",

    @SerialName("Description")
    @Serializable(with = DescriptionSerializer::class)
    override val description: Map<String, String>? = null,

    @SerialName("Name")
    override val name: String? = "",

    @SerialName("ShortDescription")
    @Serializable(with = DescriptionSerializer::class)
    override val shortDescription: Map<String, String>? = null,

    @SerialName("ProductHidden")
    val productHidden: Boolean = false,

    @SerialName("JpOnly")
    override val jpOnly: Boolean = false,

    @SerialName("BestSelling")
    val isBestSelling: Boolean = false,

    @SerialName("AuthorizationRequired")
    @Serializable(with = AuthorizationSerializer::class)
    val authorizationRequired: Authorization? = null,

    @SerialName("PaymentMethodBlacklist")
    val paymentMethodBlacklist: JsonArray? = null,

    @SerialName("ExternalPurchase")
    val externalPurchase: Boolean? = null,

    @SerialName("TermsAndConditions")
    val termsAndConditions: Map<String, TermsAndConditionsEntry>? = null,

    @SerialName("GuestOrderQualified")
    val guestOrderQualified: GuestOrderQualified? = null,

    @SerialName("ExternalPurchaseURL")
    val externalPurchaseUrl: ExternalPurchaseUrl? = null,
) : ProductBlueprint()
