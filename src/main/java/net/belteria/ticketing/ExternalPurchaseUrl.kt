package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * Represents an external purchase URL for a ticket.
 *
 * This class is used to store and serialize the details of an external purchase
 * option, including a human-readable title and the corresponding URL for
 * completing the purchase outside of the app.
 *
 * @property title Human-readable description of the purchase option.
 * @property url The URL pointing to the external purchase page.
 */

@Serializable
data class ExternalPurchaseUrl(val title:String, val url:String)
