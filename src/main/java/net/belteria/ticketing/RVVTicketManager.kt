package net.belteria.ticketing

import net.belteria.common.util.DateTime
import net.belteria.ticketing.config.TicketManagerConfig
import net.belteria.ticketing.data.shop.ShoppingCartItem
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.validator.RVVTariffValidator
import kotlin.math.ceil

/**
 * A specialized TicketManager that keeps quota tickets (products with a total credit above 1) in the
 * shopping cart consistent with each other and adds the charging products they depend on.
 *
 * @constructor Creates a new instance of RVVTicketManager.
 * @param shopBackend Contains the backend information for the shop.
 * @param efaBackend Contains the backend information related to EFA.
 * @param personalizationBackend Contains the backend information for personalization settings.
 */
class RVVTicketManager(
    shopBackend: ShopBackend,
    efaBackend: EfaBackend,
    personalizationBackend: PersonalizationBackend,
) : TicketManager(
    shopBackend = shopBackend,
    efaBackend = efaBackend,
    personalizationBackend = personalizationBackend,
    config = TicketManagerConfig(),
    validators = listOf(RVVTariffValidator())
) {

    /**
     * Asynchronously removes an item from the shopping cart. When a quota ticket is removed while quota
     * tickets with a different EFA id are in the shopping cart, all quota tickets are removed as well.
     *
     * @param item The ShoppingCartItem to be removed.
     */
    override suspend fun removeItemFromShoppingCart(item: ShoppingCartItem) {
        // Artificial items are managed by adjustShoppingCartItems()
        if (item.isArtificial) return
        // If the item is a quota ticket, look at all quota tickets in the shopping cart
        if (item.product.totalCredit > 1) {
            // Only products with a total credit above 1 count as quota tickets. All of them are
            // collected before any are removed.
            val quotaProductsInShoppingCart = currentShoppingCart.shoppingCartItems.filter { it.product.totalCredit > 1 }
            // If every quota ticket in the cart shares this item's EFA id, nothing extra is
            // removed. Only the item itself goes, through the base call.
            if (quotaProductsInShoppingCart.any { it.product.totalCredit > 1 && it.product.efaId != item.product.efaId }) {
                quotaProductsInShoppingCart.forEach {
                    currentShoppingCart.removeItem(it)
                }
            }
        }
        // Every non-artificial item reaches the base removal, even when the loop above already
        // removed it from the cart.
        super.removeItemFromShoppingCart(item)
    }

    /**
     * Asynchronously removes a batch of items from the shopping cart. For every quota ticket in the batch,
     * all quota tickets are removed from the shopping cart if one with a different EFA id is present.
     *
     * @param items The list of ShoppingCartItems to be removed.
     */
    override suspend fun removeItemsFromShoppingCart(items: List<ShoppingCartItem>) {
        // If any of the items to be deleted are artificial, nothing is removed; these are managed by adjustShoppingCartItems()
        if( items.any { it.isArtificial } ) return

        // Each quota item is checked against the cart as earlier iterations left it, so later
        // items may find fewer quota tickets.
        items.forEach { item ->
            if (item.product.totalCredit > 1) {
                val quotaProductsInShoppingCart = currentShoppingCart.shoppingCartItems.filter { it.product.totalCredit > 1 }
                if (quotaProductsInShoppingCart.any { it.product.totalCredit > 1 && it.product.efaId != item.product.efaId }) {
                    quotaProductsInShoppingCart.forEach {
                        currentShoppingCart.removeItem(it)
                    }
                }
            }
        }
        // The base class always receives the whole batch, unchanged.
        super.removeItemsFromShoppingCart(items)
    }

    /**
     * Adjusts the items in the shopping cart based on parallel products and dependent quota ticket changes.
     *
     * The process includes:
     * 1. Requesting available quota tickets from the server, if logged in, and summing their credits per basic ticket.
     * 2. Removing artificially added items and summing the units of the quota tickets in the shopping cart.
     * 3. Comparing the two groups of quota tickets and adding missing charging products to the shopping cart.
     *
     * @return a TicketingError if there's an issue during the adjustment process, otherwise null.
     */
    override suspend fun adjustShoppingCartItems(): TicketingError? {
        // Step 1: Request available quota tickets from the server
        val quotaTicketsResponse =
            loginParameters?.let { DefaultShopNetworkProvider(shopBackend!!).requestQuotaTicketInfo(it.accessToken) }
        // A server error returns before the cart is touched, so existing artificial items stay.
        // When not logged in the response is null, quotaTickets stays empty and all cart units
        // count as missing.
        if (quotaTicketsResponse?.second != null) return quotaTicketsResponse.second!!
        val quotaTickets: MutableMap<String, Int> = mutableMapOf()
        val quotaTicketsInShoppingCart: MutableMap<String, Int> = mutableMapOf()
        quotaTicketsResponse?.first?.forEach {
            val basicTicketId = it.basicTicketId
            // Credits add up per basic ticket id. For example, two tickets for "A" with 3 and 5
            // credits give A to 8.
            quotaTickets[basicTicketId] =
                if (quotaTickets.containsKey(basicTicketId)) quotaTickets[basicTicketId]!! + it.quotaCredit else it.quotaCredit
        }

        // Remove any artificially added products from the shopping cart
        currentShoppingCart.shoppingCartItems.filter { it.isArtificial }.forEach { currentShoppingCart.removeItem(it) }
        // Step 2: Sum the units of the quota tickets in the shopping cart
        currentShoppingCart.shoppingCartItems.forEach {
            // Only check quota tickets (totalCredit > 1)
            if (it.product.totalCredit > 1) {
                // Default and option ids are merged, sorted and deduplicated so the same set
                // always gives the same key, e.g. ["B","A","B"] becomes "A#B".
                val quotaTicketIds =
                    it.product.activeChildProduct?.ticketDetail?.properties?.tariffProductDefault
                        ?.union(it.product.activeChildProduct?.ticketDetail?.properties?.tariffProductOption.orEmpty())
                        ?.map { productInfo -> productInfo.productId }?.sorted()?.distinct()
                // Without ticket details the EFA id is the key.
                val key = quotaTicketIds?.joinToString("#") ?: it.product.efaId
                // Missing unit counts add 0 but still create the key.
                val numberOfUnits = it.product.activeChildProduct?.ticketDetail?.properties?.numberOfUnits ?: 0
                quotaTicketsInShoppingCart[key] =
                    if (quotaTicketsInShoppingCart.containsKey(key)) quotaTicketsInShoppingCart[key]!! + numberOfUnits
                    else numberOfUnits
            }
        }

        // Step 3: Add the missing charging products
        quotaTicketsInShoppingCart.forEach { quotaTicketInShoppingCart ->
            val product = currentShoppingCart.shoppingCartItems.map { it.product }.first { product ->
                quotaTicketInShoppingCart.key.contains(
                    product.activeChildProduct?.quotaPurchaseInfo?.chargingTicketId.toString()
                )
            }
            // Sum the quota credits already available for the parallel products
            var quotaTicketUsedInParallelProducts = 0
            // Adds the credits already held by the user for each parallel product of this quota
            // ticket.
            product.activeChildProduct!!.ticketDetail!!.properties?.tariffProductDefault?.forEach { productDefault ->
                if (quotaTickets[productDefault.productId] != null) {
                    quotaTicketUsedInParallelProducts += quotaTickets[productDefault.productId]!!
                }
            }
            product.activeChildProduct!!.ticketDetail!!.properties?.tariffProductOption?.forEach { productOption ->
                if (quotaTickets[productOption.productId] != null) {
                    quotaTicketUsedInParallelProducts += quotaTickets[productOption.productId]!!
                }
            }
            // For example, 10 units in the cart and 4 available credits leave 6 to add.
            val quotaToAdd =
                quotaTicketInShoppingCart.value.toDouble() - quotaTicketUsedInParallelProducts.toDouble()
            // Skips only this group. Other groups are still processed.
            if (quotaToAdd <= 0.0) return@forEach
            // Add the charging product to the shopping cart, with the price per charge
            val quotaPurchaseInfo = product.activeChildProduct?.quotaPurchaseInfo
                ?: return TicketingError(
                    TicketingErrorCodes.InternalError.code,
                    "ActiveChildProduct or QuotaTicket information missing"
                )
            // The charging product copies the quota ticket's tariff and credit value. Its child
            // product keeps the quota product's EFA id and name.
            val chargingProduct = Product(
                tariff = product.tariff,
                tariffDescription = product.tariffDisplay,
                productId = quotaPurchaseInfo.chargingTicketId,
                chargingTicketId = quotaPurchaseInfo.chargingTicketName,
                chargingTicketDetail = quotaPurchaseInfo.chargingTicketDetails,
                valueCredit = product.totalCredit,
                activeChildProduct = ChildProduct(
                    efaId = product.efaId,
                    name = product.name,
                    pricePerCharge = quotaPurchaseInfo.pricePerCharge,
                    personalisation = quotaPurchaseInfo.chargingTicketDetails
                )
            )

            // Rounds up to whole charging products: 6 missing with a total credit of 4 gives
            // ceil(1.5) = 2.
            val chargingProductQuantity =
                ceil(quotaToAdd / product.totalCredit).toInt()
            // Added as artificial, so user removal calls ignore it and the next adjustment
            // replaces it.
            currentShoppingCart.addToShoppingCart(
                ShoppingCartItem(
                    itemNumber = (DateTime().secondsSince1970 + 1).toDouble(),
                    quantity = chargingProductQuantity,
                    product = chargingProduct,
                    isArtificial = true
                )
            )
        }
        // The total is recalculated once, after all removals and additions.
        currentShoppingCart.updateTotalPrice()
        return null
    }
}
