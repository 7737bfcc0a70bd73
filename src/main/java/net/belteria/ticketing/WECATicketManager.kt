/*
 * Sets up a ticket manager for London time with two tariff validators and device-ID and date-time
 * tamper checks. It passes the three backends straight to the base class and adds its own handling
 * of ticket-detail refreshes for the BritishRail tariff. Products with any other tariff are
 * refreshed by the base class.
 */
package net.belteria.ticketing

import net.belteria.common.util.Context
import net.belteria.ticketing.config.TicketManagerConfig
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.security.DateTimeTamperDetection
import net.belteria.ticketing.security.DeviceIdProviderFile
import net.belteria.ticketing.security.Security
import net.belteria.ticketing.validator.BritishRailTariffValidator
import net.belteria.ticketing.validator.FirstTariffValidator
import net.belteria.ticketing.validator.TariffValidator

class WECATicketManager(
    shopBackend: ShopBackend,
    efaBackend: EfaBackend,
    personalizationBackend: PersonalizationBackend,
    context: Context
) : TicketManager(
    shopBackend = shopBackend,
    efaBackend = efaBackend,
    personalizationBackend = personalizationBackend,
    config = TicketManagerConfig("Europe/London", true),
    validators = listOf<TariffValidator>(
        FirstTariffValidator(),
        BritishRailTariffValidator()
    ),
    security = Security(
        DeviceIdProviderFile(context),
        listOf(
            DateTimeTamperDetection(context)
        )
    )
) {
    override suspend fun refreshTicketDetails(product: Product, isDirectPurchase: Boolean): TicketingError? {
        // The tariff match ignores case, so "britishrail" also takes this path. These products
        // never reach the base refresh, and null is returned to mean no error.
        if (product.tariff.equals("BritishRail", true)) {
            // With no active child product set, nothing changes, yet null is still returned.
            product.activeChildProduct?.let {
                val mainTicketDetail: TicketDetail? = product.mainTicketDetail
                // The copy keeps the child's other fields. The price falls back to the child's
                // current total when the main detail or its gross price is null; for example,
                // priceBrutto 12.5 gives Price(12.5, "GBP").
                product.activeChildProduct = it.copy(
                    price = Price(product.mainTicketDetail?.priceBrutto ?: product.activeChildProduct!!.price.total, "GBP"),
                    mainTicketDetail = mainTicketDetail
                )
            }
            return null
        }
        // Every other tariff is refreshed by the base class.
        return super.refreshTicketDetails(product, isDirectPurchase)
    }
}
