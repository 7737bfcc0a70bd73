/*
 * Supplies the MVV tariff rules for ticket products: it builds custom product options from
 * blueprint JSON, finds the product that matches a form or a stored ticket, and rebuilds a
 * purchasable product from a previously bought ticket. For direct purchases, validateProduct asks
 * the EFA network for the origin stop's zones, writes them into the zone options, and checks that
 * they fall inside the range encoded by the selected price level. setUpActiveChildProduct then
 * resolves the active child product, loads its ticket details and price, and may adjust credit.
 * Both methods change the passed product in place, and each network step uses its own
 * DefaultTicketingEfaNetworkProvider built from the EFA backend.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonObject
import net.belteria.common.util.DateTime
import net.belteria.efa.model.EFA
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.OriginZoneNameProductOption
import net.belteria.ticketing.PassengerCountProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdProductInstanceProductionOption
import net.belteria.ticketing.RelationIdStopZoneProductionOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.productDataFormError
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.getProductOption
import net.belteria.ticketing.generators.productoptions.ProductOptionGenerator
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider
import net.belteria.ticketing.provider.network.TicketingEfaNetworkProvider

class MVVTariffValidator : TariffValidator() {

    /**
     * Compared case-insensitively with each product's tariff when matching products, so "mvv" and
     * "MVV" both match.
     */
    override val tariffKey: String = "MVV"

    override fun generateCustomProductOptions(
        parentBlueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isExternal: Boolean,
    ): MutableList<ProductOption> {
        // Options are added in a fixed order: origin stop, date time, product number, price level,
        // ticket holder. Any generator that returns null is skipped, so the list can be shorter or
        // empty.
        val productOptions = mutableListOf<ProductOption>()
        // The generator is chosen by the parent blueprint's tariff; with no parent blueprint, null
        // is passed.
        val generator = ProductOptionGenerator.getGenerator(parentBlueprint?.tariff)
        generator.generateOriginStopOption(blueprintListObject)?.let {
            productOptions.add(it)
        }
        generator.generateDateTimeOption(blueprintListObject, isExternal)?.let {
            productOptions.add(it)
        }
        generator.generateProductNumberOption(blueprintListObject)?.let {
            productOptions.add(it)
        }
        generator.generatePriceLevelOption(blueprintListObject, parentBlueprint?.childProducts)?.let {
            productOptions.add(it)
        }
        generator.generateTicketHolderOption(blueprintListObject)?.let {
            productOptions.add(it)
        }

        return productOptions
    }

    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean,
    ): Product? {
        // An empty efaId returns null without searching. Otherwise the first product whose efaId
        // and tariff both match is returned, for example form id "123-4" matches product "123".
        return if (productDataForm.efaId.isNotEmpty()) {
            // Only the part of the efa id before the first "-" is matched against the product list
            val efaIdToFind = productDataForm.efaId.split("-")[0]
            productList.find { it.efaId == efaIdToFind && it.tariff.equals(tariffKey, true) }
        } else null
    }

    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA,
    ): Pair<Product?, TicketingError?> {
        // The stored ticket's ticketClass is matched against product efaId. If nothing matches,
        // the pair carries a NoMatchingProduct error and no product.
        val originalProduct = originalProductList.firstOrNull { product ->
            product.efaId == myTicket.ticketClass && product.tariff.equals(tariffKey, true)
        } ?: return Pair(
            null,
            TicketingError.productDataFormError(
                ProductDataFormErrorCodes.NoMatchingProduct.code,
                "There isn't a matching product"
            )
        )

        val repurchasedOptions: MutableList<ProductOption> = mutableListOf()

        // Only the option types listed below are carried into the new product; options of any
        // other type are left out.
        originalProduct.allProductOptions().forEach {
            when (it) {
                is DateTimeProductOption -> {
                    repurchasedOptions.add(it.copy())
                }
                is PriceLevelProductionOption -> {
                    // The ticket's price level becomes both the chosen value and the only offered
                    // value.
                    repurchasedOptions.add(it.copy(potentialData = listOf(PriceLevel(myTicket.priceLevel)), priceLevel = PriceLevel(myTicket.priceLevel)))
                }
                is RelationIdStopZoneProductionOption -> repurchasedOptions.add(it.copy())
                is RelationIdProductInstanceProductionOption -> {
                    val pil = it.copy()
                    val defaultTicketingNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend)
                    // Product instances are requested by price level, ticket class and lowercased
                    // tariff. If the request yields null, the plain copy is added unchanged.
                    defaultTicketingNetworkProvider.requestProductInstance(
                        myTicket.priceLevel,
                        myTicket.ticketClass,
                        myTicket.tariff.lowercase()
                    )?.let { piresults ->
                        pil.availableDataList = piresults
                        pil.priceLevel = myTicket.priceLevel
                        if (myTicket is PurchasedMyTicket) {
                            // Only purchased tickets know an area number; if no instance has that
                            // area, actualData becomes null.
                            pil.actualData = piresults.find {
                                it.areaNumber == myTicket.areaNumber
                            }
                        }
                    }

                    repurchasedOptions.add(pil)
                }
                is StartStopProductOption -> {
                    // Create a new (empty) ssop with origin station origin and name
                    var origin = ""
                    var originName = ""
                    // Tickets that are not PurchasedMyTicket keep empty strings for the origin
                    // stop.
                    when (myTicket) {
                        is PurchasedMyTicket -> {
                            origin = myTicket.origin
                            originName = myTicket.originName
                        }
                    }
                    repurchasedOptions.add(it.copy(actualData = TicketStop(origin, originName)))
                }
                is PassengerInfoProductOption -> repurchasedOptions.add(it.copy())
                is ProductNumberProductOption -> repurchasedOptions.add(it.copy())
                is PassengerCountProductOption -> {
                    var adultNum: Int? = null
                    if (myTicket is PurchasedMyTicket) {
                        // The last character of the ticket id holds the passenger count
                        adultNum = myTicket.ticketId.last() - '0'
                    }
                    // adults stays null for tickets that are not purchased; for a ticket id ending
                    // in '3', Char minus Char gives 3.
                    repurchasedOptions.add(it.copy(adults = adultNum))
                }
            }
        }

        // Keeps only the child products that are sold at the ticket's price level.
        val availableChildProduct = originalProduct.childProducts.filter {childProduct ->
            childProduct.priceLevels.contains(myTicket.priceLevel)
        }

        // The copy takes the rebuilt options and clears the custom and additional option lists, so
        // only the carried-over options remain.
        val product = originalProduct.copy(
            productOptions = repurchasedOptions,
            customProductOptions = emptyList(),
            additionalProductOptions = emptyList(),
            childProducts = availableChildProduct
        )

        return Pair(product, null)
    }

    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?,
    ): TicketingError? {
        // Permissions are checked only when login parameters are given, and this happens even for
        // purchases that are not direct.
        if (loginParameters != null) {
            val permissionError = checkPermissions(product, loginParameters, personalizationBackend)
            if (permissionError != null) return permissionError
        }
        if (!isDirectPurchase) return null
        setSelectedChild(product)
        // Missing options or a missing origin stop end validation without an error, because there
        // is nothing to check.
        val priceLevelOption = product.getProductOption<PriceLevelProductionOption>() ?: return null
        val dateTimeOption = product.getProductOption<DateTimeProductOption>() ?: return null
        val startStopOption = product.getProductOption<StartStopProductOption>() ?: return null
        val origin = startStopOption.actualData ?: return null

        val time = dateTimeOption.actualData ?: DateTime()
        // efaBackend must be non-null on the direct purchase path, or the !! throws.
        val networkProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)
        val (zones, error) = networkProvider.requestStopZone(null, origin.id, time)
        if (error != null) return error

        // The first zone entry whose tariff authority matches the product tariff, ignoring case,
        // is used; a null or empty zone list is reported as NotValidStop.
        val stopZoneCorrect = zones?.firstOrNull {
            it.tariffAuthority.equals(product.tariff, ignoreCase = true)
        }?.zones
        if (stopZoneCorrect.isNullOrEmpty()) return TicketingError.fromErrorCode(TicketingErrorCodes.NotValidStop)

        val originZoneName = product.getProductOption<OriginZoneNameProductOption>()
        // Both zone options get the zones joined by "/", for example ["1001","1002"] gives
        // "1001/1002"; this is skipped when the option is absent.
        originZoneName?.actualData = stopZoneCorrect.joinToString("/")

        val originZoneId = product.getProductOption<OriginZoneIdProductOption>()
        originZoneId?.actualData = stopZoneCorrect.joinToString("/")

        // The price level value encodes the first and last zone it covers
        val selectedRange = priceLevelOption.actualData?.value?.let { levelValue ->
            val castLevelValue = levelValue.replace('M', '0')
            // After 'M' becomes '0', the length picks the split: "2" gives 2..2, "14" gives 1..4,
            // "012" gives 0..12 and "1012" gives 10..12. Any other length returns
            // NotValidCombination, and a missing price level value returns null.
            when (castLevelValue.length) {
                1 -> castLevelValue.toInt().rangeTo(castLevelValue.toInt())
                2 -> castLevelValue.take(1).toInt().rangeTo(castLevelValue.drop(1).toInt())
                3 -> castLevelValue.take(1).toInt().rangeTo(castLevelValue.drop(1).toInt())
                4 -> castLevelValue.take(2).toInt().rangeTo(castLevelValue.drop(2).toInt())
                else -> return TicketingError.fromErrorCode(TicketingErrorCodes.NotValidCombination)
            }
        } ?: return null

        // Zone ids are read as Int with 1000 taken off, so "1001" becomes 1; a zone that isn't
        // numeric makes toInt throw.
        val min = stopZoneCorrect.minOf { it.toInt() - 1000 }
        val max = stopZoneCorrect.maxOf { it.toInt() - 1000 }

        // Both the lowest and the highest zone must be inside the range. For example, range 1..4
        // with zones 1001 and 1005 gives max 5 and fails.
        if (!(selectedRange.contains(min) && selectedRange.contains(max))) {
            logger.error { "Selected stop does not match the pricelevel value ($selectedRange)" }
            return TicketingError.fromErrorCode(TicketingErrorCodes.StopIsNotMatchingThePriceLevel)
        }

        return null
    }

    override suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA?,
        shopBackend: ShopBackend?,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart,
    ): TicketingError? {
        // This branch runs for purchases that are not direct, or when the product has child
        // products; the else branch only runs for a direct purchase of a product with no children.
        if (!isDirectPurchase || product.childProducts.isNotEmpty()) {
            val dateTimeOption = product.getProductOption<DateTimeProductOption>()
            var activeChildProductResult: Pair<ChildProduct?, TicketingError?>? = null
            // When a purchase is not direct and a child is already active, no lookup is made and
            // the result stays null.
            if (isDirectPurchase || product.activeChildProduct == null) {
                activeChildProductResult = getActiveChildProduct(product)
            }
            val activeChildProductError = activeChildProductResult?.second
            when {
                activeChildProductError != null -> return activeChildProductError
                // A direct purchase needs a resolved child; if none is found, the combination is
                // rejected.
                isDirectPurchase && activeChildProductResult?.first == null -> return TicketingError.fromErrorCode(TicketingErrorCodes.NotValidCombination)
                else -> {}
            }

            logger.debug { "Active child product result: $activeChildProductResult" }

            // When the active child already has the resolved efaId, ticket details are not fetched
            // again.
            val alreadySetUpActiveChildProduct = isDirectPurchase && product.activeChildProduct?.efaId == activeChildProductResult?.first?.efaId
            if (!alreadySetUpActiveChildProduct) {
                // For purchases that are not direct, an existing active child is kept; otherwise
                // the resolved child is used.
                val activeChildProduct = if (!isDirectPurchase && product.activeChildProduct != null) {
                    product.activeChildProduct
                } else {
                    activeChildProductResult?.first
                }

                logger.debug { "Setting up active child product: $activeChildProduct" }

                val networkProvider: TicketingEfaNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)

                // A null tariff is sent as an empty string, and the order date falls back to a new
                // DateTime.
                val (newTicketDetail, ticketDetailError) = networkProvider.requestTicketDetails(
                    product.tariff ?: "",
                    activeChildProduct!!.efaId,
                    dateTimeOption?.orderDateTime ?: DateTime()
                )

                if (ticketDetailError != null) return ticketDetailError

                product.mainTicketDetail =  newTicketDetail
                // The child's price comes from the gross price of the fetched detail, or 0.0 when
                // no detail was returned.
                product.activeChildProduct = activeChildProduct.copy(
                    price = Price(newTicketDetail?.priceBrutto ?: 0.0),
                    ticketDetail = newTicketDetail
                )
            }
        } else if (isDirectPurchase) {
            // With no child products, the product itself is wrapped as its child, using the main
            // ticket detail.
            product.activeChildProduct = ChildProduct(
                efaId = product.efaId,
                name = product.name,
                ticketDetail = product.mainTicketDetail,
            )
            // The price is set only when the main detail has a gross price, so the child otherwise
            // keeps whatever ChildProduct sets by default.
            if (product.mainTicketDetail?.priceBrutto != null) {
                product.activeChildProduct!!.price = Price(product.mainTicketDetail!!.priceBrutto)
            }
        }

        // Check whether enough credit is available and adjust the product accordingly
        if (product.activeChildProduct != null && product.totalCredit > 1) {
            // The check runs only when an active child exists and totalCredit is above 1.
            checkAndAdjustAvailableCredit(product, efaBackend!!, shopBackend, loginParameters, shoppingCart)
        }

        // Reaching this point always returns null, whatever the credit check did.
        return null
    }
}
