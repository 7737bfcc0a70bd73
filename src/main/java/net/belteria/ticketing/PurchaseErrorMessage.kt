/*
 * When invoked, returns fixed text reporting an error in the purchase process.
 */
package net.belteria.ticketing

internal object PurchaseErrorMessage : () -> Any? {
    override fun invoke(): String? {
        return "Error during purchase process"
    }
}
