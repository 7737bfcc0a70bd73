/*
 * Extensions on Product: a lookup of the first product option of a given type, and a mapping to a
 * PersonalizationTicket. The mapping prefers values from the main ticket detail and falls back to
 * the product's own fields.
 */
package net.belteria.ticketing.extension

import net.belteria.common.util.DateTime
import net.belteria.ticketing.Product
import net.belteria.ticketing.data.personalization.PersonalizationTicket

inline fun <reified T> Product.getProductOption(): T? {
    // The lazy sequence lets firstOrNull stop at the first match, and null productOptions gives an
    // empty sequence, so the result is null.
    val options = sequence { productOptions?.forEach { yield(it) } }
    // The cast cannot fail, since only an element that is a T, or null, reaches it.
    return options.firstOrNull { it is T } as T?
}


fun Product.toPersonalizationTicket(userId: Long, usage: Int): PersonalizationTicket =
    PersonalizationTicket(
        localUserId = userId,
        tariff = this.mainTicketDetail?.net ?: this.tariff ?: "",
        ticketName = this.mainTicketDetail?.name ?: this.name,
        // usage 0 leaves the usage-dependent fields empty
        dimension1 = when (usage) {
            0 -> ""
            else -> this.mainTicketDetail?.priceLevel ?: ""
        },
        dimension2 = this.mainTicketDetail?.id ?: this.efaId,
        fareAreaEnd = when (usage) {
            0 -> ""
            else -> this.activeChildProduct?.areaNumber ?: ""
        },
        bookingTime = DateTime(),
        validTo = when (usage) {
            0 -> null
            else -> this.mainTicketDetail?.validTo
        },
        validFrom = when (usage) {
            0 -> null
            else -> this.mainTicketDetail?.validFrom
        },
        fareAreaStart = when (usage) {
            // The fare area start and end and dimension3 all take the same area number from the
            // active child product.
            0 -> ""
            else -> this.activeChildProduct?.areaNumber ?: ""
        },
        dimension3 = when (usage) {
            0 -> ""
            else -> this.activeChildProduct?.areaNumber ?: ""
        },
        qrCode = this.efaId,
        remainingUsage = usage,
    )
