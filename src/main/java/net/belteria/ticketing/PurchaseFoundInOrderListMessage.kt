/*
 * When invoked, returns fixed text saying the purchase was found in the order list.
 */
package net.belteria.ticketing

internal object PurchaseFoundInOrderListMessage : () -> Any? {
    override fun invoke(): String? {
        return "Purchase went through. We found it in the order list"
    }
}
