/*
 * When invoked, returns fixed text saying offline activation is disabled.
 */
package net.belteria.ticketing

internal object ActivateTicketDisabledMessage : () -> Any? {
    override fun invoke() = "Offline Activation: Disabled"
}
