/*
 * Builds text showing the calculated offline validity range from both DateTime values, only when
 * invoked.
 */
package net.belteria.ticketing

import net.belteria.common.util.DateTime

internal class ActivateTicketOfflineValidityMessage(
    private val validFrom: DateTime,
    private val validTo: DateTime,
) : () -> Any? {
    override fun invoke() = "Offline Activation: Calculated ValidityTime: $validFrom  -  $validTo"
}
