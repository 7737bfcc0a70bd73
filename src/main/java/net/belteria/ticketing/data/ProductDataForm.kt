/*
 * Abstract serializable shape of a product's ticket data: tariff codes, origin and destination
 * stops, zones, journeys, passenger count, price and a validity window. Subclasses supply every
 * value and write their own JSON.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.ticketing.api.JourneyInfo

@Serializable
abstract class ProductDataForm {
    abstract val tariff: String
    abstract val eavCode: String
    abstract val efaId: String
    abstract val areaNumber: String
    abstract val areaRestriction: String
    abstract val deliveryTypes: List<DeliveryType>
    abstract val destinationStop: TicketStop
    abstract val journeys: List<JourneyInfo>
    abstract val originStop: TicketStop
    abstract val originZone: String
    abstract val passengerCount: Int
    abstract val price: Double
    abstract val priceLevel: String
    abstract val productNumber: String
    abstract val relationKeys: List<RelationKey>
    abstract val targetZone: String
    abstract val ticketName: String
    abstract val useQuota: Int
    abstract val validFrom: DateTime
    abstract val validTo: DateTime
    abstract val zones: List<String>

    /**
     * The base class gives no default here, so each subclass must build its own JSON text.
     */
    abstract fun toJson(): String// Forcing the implementation of the method
}
