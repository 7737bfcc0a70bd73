/*
 * Declares the shop backend operations that a concrete provider must implement: subscriptions,
 * purchased tickets and QR codes, orders and invoices, customer data, homezones, guest orders,
 * vouchers, ticket activation and device id refresh. Every operation is a suspend function. Most
 * return a Pair of a nullable result and a nullable TicketingError. The exceptions are the
 * homezone add and disable calls, which return only an optional error, requestPurchasedTicketsV2
 * with its own result type, and refreshDeviceId, which returns a Result. The class is marked
 * Serializable and shares one logger with its subclasses.
 */
package net.belteria.ticketing.provider.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.ticketing.api.CreateGuestOrderProvider
import net.belteria.ticketing.api.Payer
import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.CustomerInfo
import net.belteria.ticketing.data.shop.DeleteDependencies
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.PaymentMethod
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.http.model.shop.ActivateTicketRequest
import net.belteria.ticketing.http.model.shop.CancelSubscriptionRequest
import net.belteria.ticketing.http.model.shop.CiBoTicketDetails
import net.belteria.ticketing.http.model.shop.CreateCiBoOrderRequest
import net.belteria.ticketing.http.model.shop.CreateOrderRequest
import net.belteria.ticketing.http.model.shop.QuotaTicketInfo
import net.belteria.ticketing.http.model.shop.SubscriptionInfoRequest
import net.belteria.ticketing.http.model.shop.ValidateGuestOrderRequest
import net.belteria.ticketing.http.model.shop.homezones.Homezone

@Serializable
abstract class ShopNetworkProvider {

    /**
     * Transient keeps the logger out of the serialized form. A transient property needs an
     * initializer, which this one has, so deserialized instances still get a logger.
     */
    @Transient
    protected val logger = Logging.logger("ShopNetworkProvider")

    /**
     * The access token is nullable here and in the other token-taking calls, so these signatures
     * allow a call without one. Only the three guest order calls take no token parameter at all.
     */
    abstract suspend fun requestCheckDeleteDependecies(accessToken: String?): Pair<DeleteDependencies?, TicketingError?>

    abstract suspend fun cancelSubscription(ticketId: String, accessToken: String?):
            Pair<CancelSubscriptionRequest.Response?, TicketingError?>

    abstract suspend fun requestSubscriptionInfo(ticketClass: String, accessToken: String?):
            Pair<SubscriptionInfoRequest.Response?, TicketingError?>

    abstract suspend fun requestSubscriptionContractEnd(ticketClass: String, accessToken: String?):
            Pair<DateTime?, TicketingError?>

    /**
     * Unlike the Pair-returning calls, this returns a PurchasedTicketsV2Result. From and to bound
     * the time range, index and maxNumber may be null, and the two filter masks and forceReload
     * are required.
     */
    abstract suspend fun requestPurchasedTicketsV2(
        from: DateTime,
        to: DateTime,
        index: Int?,
        maxNumber: Int?,
        listOrdersTimeFilterMask: Int,
        listOrdersTicketFilterMask: Int,
        accessToken: String?,
        forceReload: Boolean,
    ): PurchasedTicketsV2Result

    abstract suspend fun requestQuotaTicketInfo(accessToken: String?):
            Pair<List<QuotaTicketInfo>?, TicketingError?>

    abstract suspend fun requestQRCode(id: Long, accessToken: String?): Pair<String?, TicketingError?>

    abstract suspend fun requestDetailOrder(orderId: Long, accessToken: String?):
            Pair<OrderResult?, TicketingError?>

    abstract suspend fun requestPdfInvoice(orderId: Long, accessToken: String?):
            Pair<String?, TicketingError?>

    abstract suspend fun requestCiBoTicketDetails(id: String, accessToken: String?):
            Pair<CiBoTicketDetails?, TicketingError?>

    abstract suspend fun requestCustomerInfos(accessToken: String?):
            Pair<CustomerInfo?, TicketingError?>

    abstract suspend fun requestOrdersModified(since: DateTime, accessToken: String?):
            Pair<Boolean?, TicketingError?>

    abstract suspend fun getHomezoneList(accessToken: String?):
            Pair<List<Homezone>?, TicketingError?>

    abstract suspend fun getMyHomezones(accessToken: String?): Pair<List<Homezone>?, TicketingError?>

    /**
     * The guest order calls address an order by a String id, whereas requestDetailOrder and
     * requestPdfInvoice use a Long id.
     */
    abstract suspend fun validateGuestOrder(orderId: String):
            Pair<ValidateGuestOrderRequest.Response?, TicketingError?>

    abstract suspend fun confirmGuestOrder(
        orderId: String,
        ticketOwner: Payer,
        payer: Payer,
    ): Pair<CreateOrderRequest.Response?, TicketingError?>

    /**
     * Returns no payload, only an optional TicketingError; disableHomezone below has the same
     * shape.
     */
    abstract suspend fun addHomezone(accessToken: String?, identifier: String): TicketingError?

    abstract suspend fun disableHomezone(accessToken: String?, identifier: String): TicketingError?

    abstract suspend fun createGuestOrder(
        order: Order,
        voucher: Voucher?,
        provider: CreateGuestOrderProvider,
        paymentMethod: PaymentMethod,
    ): Pair<CreateOrderRequest.Response?, TicketingError?>

    abstract suspend fun requestCreateOrderResult(
        payload: CreateOrderResultPayload,
        accessToken: String?,
    ): Pair<List<OrderResult>?, TicketingError?>

    /**
     * The defaults for payPalRequestId, deviceId and accessToken are declared here. Kotlin forbids
     * overrides from redeclaring them, so every implementation receives null for any of these
     * arguments a caller omits.
     */
    abstract suspend fun createOrders(
        order: List<Order>,
        voucher: Voucher?,
        payPalRequestId: String? = null,
        deviceId: String? = null,
        accessToken: String? = null,

    ): Pair<CreateOrderRequest.Response?, TicketingError?>

    abstract suspend fun requestCreateCiBoOrder(
        payload: CreateCiBoOrderPayload,
        accessToken: String?,
    ): Pair<CreateCiBoOrderRequest.Response?, TicketingError?>

    abstract suspend fun checkVoucherStatus(voucherCode: String, accessToken: String?): Pair<Voucher?, TicketingError?>

    abstract suspend fun activateTickets(
        accessToken: String?,
        tickets: List<ActivateTicketRequest.ActivationTicket>,
    ): Pair<List<OrderResult>?, TicketingError?>

    /**
     * Reports failure through Result rather than a TicketingError, so callers handle it with
     * Result's own success and failure checks.
     */
    abstract suspend fun refreshDeviceId(deviceId: String, accessToken: String?): Result<Unit>

    companion object
}
