/*
 * Formats the held order response into text only when invoked, using the response's string form.
 */
package net.belteria.ticketing

import net.belteria.ticketing.http.model.shop.CreateOrderRequest

internal class PurchaseOrderResultMessage(private val createOrderResponse: CreateOrderRequest.Response) : () -> Any? {
    override fun invoke(): String? {
        return "Order Result: $createOrderResponse"
    }
}
