package net.belteria.ticketing

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonObject
import net.belteria.ticketing.data.TicketDetail

/**
 * The four option and child lists have no default, so decoding fails if any of them is missing
 * from the JSON. The data class equals, hashCode and copy ignore customProperties because it is
 * declared in the class body.
 */
@Serializable
/** The general ticket ([Product]) inside a module or fare object. */
data class Product(
    val tariff: String? = "",

    /** How the tariff(AKA product category) should be displayed to the end user. */
    val tariffDisplay: String? = "",
    val efaId: String = "",
    val description: String = "",
    val rawDescriptionMap: Map<String, String>? = null,
    val name: String = "",
    val shortDescription: String = "",
    val rawShortDescriptionMap: Map<String, String>? = null,
    val isHidden: Boolean = false,
    val fromPrice: Price? = null,
    var actualPrice: Price? = null,
    val configurableOptions: List<ProductOption>,
    val customRequiredOptions: List<ProductOption>,
    val customOptionalOptions: List<ProductOption>,
    val childProducts: List<ChildProduct>,
    val totalCredit: Int = 1,
    var mainTicketDetail: TicketDetail? = null,

    /** Prices logically depend on the child product which has been selected by the user. */
    var activeChildProduct: ChildProduct? = null,
    val sort: Int = -1,
    val productCategory: ProductCategory? = null,
    val canBePurchasedExternally: Boolean = false,
    var isFavourite: Boolean = false,

    /** Facilitates keeping track of the option selected by user. */
    var selectedChild: ChildProduct? = null,
    val ticketDependencies: List<TicketDependency>? = null,
    val bonusTickets: List<TicketDependency>? = null,
    val source: Int = Source_DirectPurchase,
    val areaRestriction: String? = null,
    val jpOnly: Boolean = false,
    val isBestSelling: Boolean = false,
    val paymentMethodBlacklist: List<Int>? = null,
    val termsAndConditions: List<TermsAndConditions>? = null,
    val authorizationRequiredHints: List<AuthorizationRequiredHint>? = null,
    val guestOrderConfiguration: GuestOrderConfiguration? = null,
    val externalPurchaseUrl: ExternalPurchaseUrl? = null
) {

    /**
     * A store of arbitrary values which were provided by JourneyPlanner
     * and cannot be interpreted in the context of the current Product object.
     */
    var customProperties: JsonObject = JsonObject(mapOf())

    // Options are returned in a fixed order: configurable, then required, then optional.
    // Duplicates across the lists are kept.
    internal fun allProductOptions(): List<ProductOption> {
        return listOf(
            configurableOptions,
            customRequiredOptions,
            customOptionalOptions
        ).flatten()
    }

    fun toJson(): String = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)
    companion object {
        const val Source_DirectPurchase = 0
        const val Source_FromJP = 1

        // The nullable serializer makes a JSON null return null instead of throwing. Malformed
        // input still throws.
        fun fromJson(str: String): Product? = jsonTicketingParserEncodingDefaults.decodeFromString(serializer().nullable, str)
        // This uses the same Json configuration as the single-product methods, so the output
        // decodes back per element with fromJson.
        fun toJson(products: List<Product>): String = jsonTicketingParserEncodingDefaults.encodeToString(ListSerializer(serializer()), products)
    }
}
