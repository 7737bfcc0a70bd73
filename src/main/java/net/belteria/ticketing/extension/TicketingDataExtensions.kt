/*
 * Converts shop order results and personalization tickets into the MyTicket models, and derives a
 * Price from an optional TicketDetail. Order lists are flattened ticket by ticket. Each order
 * ticket is turned into one of three shapes: a credit ticket followed by its purchased details, a
 * single multi-detail ticket, or one purchased ticket, chosen by quota and detail count.
 * fillPurchasedTicket does the field merging for every purchased entry and prefers detail values
 * over ticket values, and ticket values over order values. Personalization tickets get their
 * relation areas from zone properties stored as semicolon-separated strings.
 */
package net.belteria.ticketing.extension

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.Price
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.shop.AboSubType
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.OrderResultTicket
import net.belteria.ticketing.data.shop.OrderResultTicketDetail
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.data.shop.TicketType
import net.belteria.ticketing.data.shop.convert

/**
 * Flattens every order's tickets into one list, keeping the input order of orders and, within each
 * order, of tickets.
 */
fun List<OrderResult>.toMyTickets(): List<MyTicket> {
    // Empty input returns early; the loop below would also produce an empty list.
    if (isEmpty())
        return emptyList()

    val newTickets = arrayListOf<MyTicket>()

    forEach {
        newTickets.addAll(it.toMyTickets())
    }

    return newTickets
}
fun OrderResult.toMyTickets(): List<MyTicket> {
    val bookingDate = bookingDate
    val orderId = id
    val productType = productType
    val newTickets = arrayListOf<MyTicket>()
    // Tickets whose ticketId is "storno" and all vouchers produce no entry at all.
    tickets.forEach { orderTicket ->
        if (orderTicket.ticketId != "storno" && orderTicket.ticketType != TicketType.Voucher) {

            // The non-null assertion runs for every ticket that was not skipped, so a missing
            // allowedQuota throws and aborts the whole conversion, even for tickets that would
            // take a later branch.
            val allowedQuota = orderTicket.allowedQuota!!
            val price = orderTicket.price ?: 0.0
            // A missing usedQuota is stored as -1, the same marker fillPurchasedTicket uses.
            val usedQuota = orderTicket.usedQuota ?: -1
            // Quota is checked before detail count, so allowedQuota 0 with three details still
            // becomes a credit ticket. With allowedQuota -1, two details give a multi-detail
            // ticket and one or no details give a single purchased ticket.
            when {
                allowedQuota > -1 -> {
                    val ticketDetails: ArrayList<PurchasedMyTicket> = arrayListOf()
                    // Null details leave the credit ticket with an empty detail list.
                    orderTicket.details?.forEach { orderTicketDetail ->
                        ticketDetails.add(fillPurchasedTicket(this, orderTicket, orderTicketDetail))
                    }

                    val myTicket =
                        net.belteria.ticketing.data.shop.CreditMyTicket(
                            allowedQuota = allowedQuota,
                            usedQuota = usedQuota,
                            myTicketDetails = ticketDetails,
                            ticketName = orderTicket.ticketName ?: "",
                            eavCode = orderTicket.ticketId ?: "",
                            id = orderTicket.id.toString(),
                            orderNumber = orderId.toString(),
                            orderDate = bookingDate,
                            validFrom = orderTicket.validFrom,
                            validTo = orderTicket.validTo,
                            priceLevel = orderTicket.priceLevel ?: "",
                            ticketClass = orderTicket.ticketClass ?: "",
                            price = price,
                            currency = currency,
                            tariff = orderTicket.tariff ?: "",
                            productNumber = orderTicket.productNumber ?: "",
                            canceled = orderTicket.canceled ?: false,
                            refunded = orderTicket.refunded ?: false,
                            ticketType = orderTicket.ticketType?.ordinal?.toString() ?: "",
                            productType = productType ?: "",
                            authorizationNumber = orderTicket.authorizationNumber ?: "",
                            state = orderStatus.ordinal,
                            paymentMethod = paymentMethod.ordinal,
                            activationFrom = orderTicket.activationFrom,
                            activationUntil = orderTicket.activationUntil,
                            journey = orderTicket.journey,
                            deviceId = orderTicket.deviceId
                        )

                    newTickets.add(myTicket)

                    // The credit ticket is added first and its details follow as separate
                    // top-level entries, so each detail appears both inside the parent and in the
                    // result.
                    newTickets.addAll(ticketDetails)
                }
                // Null details count as size 0, so this branch needs at least two details.
                orderTicket.details?.size ?: 0 > 1 -> {
                    // details cannot be null here because the condition required a size above 1.
                    val ticketDetails: List<PurchasedMyTicket> =
                        orderTicket.details!!.map { orderTicketDetail ->
                            fillPurchasedTicket(
                                this,
                                orderTicket,
                                orderTicketDetail
                            )
                        }
                    val myTicket =
                        net.belteria.ticketing.data.shop.MultiDetailMyTicket(
                            myTicketDetails = ticketDetails,
                            ticketName = orderTicket.ticketName ?: "",
                            eavCode = orderTicket.ticketId ?: "",
                            id = orderTicket.id.toString(),
                            orderNumber = orderId.toString(),
                            orderDate = bookingDate,
                            validFrom = orderTicket.validFrom,
                            validTo = orderTicket.validTo,
                            priceLevel = orderTicket.priceLevel ?: "",
                            ticketClass = orderTicket.ticketClass ?: "",
                            price = price,
                            currency = currency,
                            tariff = orderTicket.tariff ?: "",
                            productNumber = orderTicket.productNumber ?: "",
                            canceled = orderTicket.canceled ?: false,
                            refunded = orderTicket.refunded ?: false,
                            ticketType = orderTicket.ticketType?.ordinal?.toString() ?: "",
                            productType = productType ?: "",
                            authorizationNumber = orderTicket.authorizationNumber ?: "",
                            state = orderStatus.ordinal,
                            paymentMethod = paymentMethod.ordinal,
                            activationFrom = orderTicket.activationFrom,
                            activationUntil = orderTicket.activationUntil,
                            journey = orderTicket.journey,
                            deviceId = orderTicket.deviceId
                        )

                    // Only the parent is added here; unlike the credit branch, its details stay
                    // nested.
                    newTickets.add(myTicket)
                }

                else -> {
                    // At most one detail can reach this branch. Without one, the purchased ticket
                    // is filled from ticket and order fields alone.
                    val ticketDetail = if (orderTicket.details.isNullOrEmpty()) {
                        null
                    } else {
                        orderTicket.details!!.first()
                    }
                    newTickets.add(
                        fillPurchasedTicket(
                            this,
                            orderTicket,
                            ticketDetail
                        )
                    )
                }
            }
        }
    }

    return newTickets
}

/**
 * Builds one purchased entry. The detail, when present, overrides the ticket for name, validity,
 * price level, product number and authorization number.
 */
fun fillPurchasedTicket(
    order: OrderResult,
    ticket: OrderResultTicket,
    ticketDetail: OrderResultTicketDetail?
): net.belteria.ticketing.data.shop.PurchasedMyTicket {
    // Route areas become RelationArea values; a null detail or null route list gives an empty
    // list.
    val relationAreas = ticketDetail?.routeAreas?.map {
        RelationArea(
            id = it.id,
            name = it.name
        )
    } ?: emptyList()
    // Detail validity wins, falling back to the ticket's validity.
    var vFrom = ticketDetail?.validFrom ?: ticket.validFrom
    var vTo = ticketDetail?.validTo ?: ticket.validTo
    // Price is 0.0 when the ticket has both activation bounds or the detail has a positive
    // usedQuota. Otherwise it is the detail price, which may be null and becomes 0.0 in the
    // constructor call.
    var price = when {
        ticket.activationFrom != null && ticket.activationUntil != null -> 0.0
        (ticketDetail?.usedQuota ?: 0) > 0 -> 0.0
        else -> ticketDetail?.price
    }
    // CiBo orders take validity from the tracked journey and the price from the order
    if (order.productType == "CiBo" && order.tracking != null) {
        // Only non-null departure and arrival values replace the validity bounds.
        order.tracking?.departure?.let { vFrom = it }
        order.tracking?.arrival?.let { vTo = it }
        // This replaces any zero set above. For example, order price 12.5 with refund 2.0 gives
        // 10.5, and a missing refund counts as 0.
        price = (order.price ?: 0.0) - (order.refund ?: 0.0)
    }
    // The detail's authorization number is used when non-empty, else the ticket's when non-empty,
    // else "". For example, detail "" with ticket "A1" gives "A1".
    var auth = ticketDetail?.authorizationNumber
    if (auth.isNullOrEmpty())
        auth = ""
    if (auth.isEmpty()) {
        val t = ticket.authorizationNumber
        if (!t.isNullOrEmpty())
            auth = t
    }

    // When ticketDetail is null, id becomes the text "null", because toString on a null receiver
    // returns that text. ciBoId and usedQuota fall back to -1.
    return net.belteria.ticketing.data.shop.PurchasedMyTicket(
        ticketName = ticketDetail?.ticketName ?: ticket.ticketName ?: "",
        eavCode = ticket.ticketId ?: "",
        id = ticketDetail?.id.toString(),
        ticketId = ticket.id.toString(),
        orderNumber = order.id.toString(),
        orderDate = order.bookingDate,
        validFrom = vFrom,
        validTo = vTo,
        origin = ticketDetail?.origin ?: "",
        originName = ticketDetail?.originName ?: "",
        destination = ticketDetail?.destination,
        destinationName = ticketDetail?.destinationName,
        areaNumber = ticketDetail?.areaNumber ?: "",
        areaName = ticketDetail?.areaName ?: "",
        zoneName = ticketDetail?.zoneName ?: "",
        zoneId = ticketDetail?.zoneId ?: "",
        targetZoneName = ticketDetail?.targetZoneName ?: "",
        targetZoneId = ticketDetail?.targetZoneId ?: "",
        holder = ticketDetail?.holder ?: "",
        dateOfBirth = ticketDetail?.dateOfBirth ?: "",
        gender = ticketDetail?.gender ?: "",
        relationAreas = relationAreas,
        tariffAreas = ticketDetail?.tariffAreas ?: emptyList(),
        ticketEavCode = ticket.eavCode ?: "",
        shopOrderNumber = order.orderNumber,
        form2DCode = ticketDetail?.qrCode ?: "",
        vatRate = order.vatRate ?: 0.0,
        priceLevel = ticketDetail?.priceLevel ?: ticket.priceLevel ?: "",
        ticketClass = ticket.ticketClass ?: "",
        price = price ?: 0.0,
        currency = order.currency,
        productType = order.productType ?: "",
        tariff = ticket.tariff ?: "",
        productNumber = ticketDetail?.productNumber ?: ticket.productNumber ?: "",
        canceled = ticket.canceled ?: false,
        refunded = ticket.refunded ?: false,
        ticketType = ticket.ticketType?.ordinal?.toString() ?: "",
        aboSubType = (ticket.aboSubType ?: AboSubType.Unknown).ordinal,
        state = order.orderStatus.ordinal,
        paymentMethod = order.paymentMethod.ordinal,
        authorizationNumber = auth,
        activationFrom = ticket.activationFrom,
        activationUntil = ticket.activationUntil,
        journey = ticket.journey,
        validityShort = ticketDetail?.validityShort,
        validityLong = ticketDetail?.validityLong,
        ciBoId = order.ciBoId ?: -1L,
        ciboTracking = order.tracking,
        usedQuota = ticketDetail?.usedQuota ?: -1,
        barcodeNameType = ticketDetail?.barcodeNameType ?: 0,
        deviceId = ticket.deviceId,
        redeemedOn = ticketDetail?.redeemedOn,
        validConditions = ticket.validityModel,
        ticketOnDepartureDetails = ticketDetail?.ticketOnDeparture?.convert()
    )
}

/**
 * Relation areas are collected in a fixed order: origin zone, then via zones, then target zone.
 * Each one comes from a property value split on ";".
 */
fun PersonalizationTicket.toExternalMyTicket(): ExternalMyTicket {
    val relAreas: ArrayList<RelationArea> = arrayListOf()
    // Only the first property keyed "originZone" is used. Its first segment and its second segment
    // (null when there is no ";") become one RelationArea.
    ticketProperties.firstOrNull { it.key == "originZone" }
        ?.value
        ?.split(";")
        ?.let {
            relAreas.add(RelationArea(it.first(), it.getOrNull(1)))
        }

    // Via zones are sorted by key as plain strings, so "viaZone10" comes before "viaZone2".
    val props = ticketProperties
        .filter { it.key?.startsWith("viaZone") == true }
        .sortedBy { it.key }

    // Properties with a null value are skipped without adding an area.
    if (props.isNotEmpty()) {
        props.forEach {
            it.value
                ?.split(";")
                ?.let {
                    relAreas.add(RelationArea(it.first(), it.getOrNull(1)))
                }
        }
    }

    ticketProperties.firstOrNull { it.key == "targetZone" }
        ?.value
        ?.split(";")
        ?.let {
            relAreas.add(RelationArea(it.first(), it.getOrNull(1)))
        }

    // An empty area list is passed as null. Missing validity bounds become DateTime(). orderDate
    // is always DateTime(), and state and paymentMethod are -1 rather than enum ordinals.
    return net.belteria.ticketing.data.shop.ExternalMyTicket(
        userId = userId.toString(),
        id = id?.toString() ?: "",
        created = created?.let { ISO8601Formatter.format(it) } ?: "",
        tariff = tariff ?: "",
        priceLevel = priceLevel ?: "",
        eavCode = key ?: "",
        ticketClass = ticketClass ?: "",
        areaNumber = areaNumber ?: "",
        relationAreas = relAreas.takeIf { it.isNotEmpty() },
        validFrom = validFrom ?: DateTime(),
        validTo = validUntil ?: DateTime(),
        ticketName = name ?: "",
        orderDate = DateTime(),
        state = -1,
        paymentMethod = -1
    )
}

/**
 * A null receiver yields Price(0.0). The currency is passed only when present; otherwise the
 * single-argument constructor is used.
 */
val TicketDetail?.price: Price
    get() {
        if (this == null)
            return Price(0.0)
        return if (this.currency != null)
            Price(this.priceBrutto, this.currency)
        else
            Price(this.priceBrutto)
    }
