/*
 * Changes the base order generation in three ways. It sets a new order efaId, builds zone info
 * with exactly two route areas, and moves relation areas into the purchase ticket detail. Zone
 * info and ticket detail apply the same test to the first relation key's areas. With more than two
 * areas, zone info is empty and the detail carries every area instead.
 */
package net.belteria.ticketing.generators.order

import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.PurchaseTicketDetail
import net.belteria.ticketing.data.shop.RouteArea
import net.belteria.ticketing.extension.getProductOption

class VVOOrderGenerator : OrderGenerator() {

    override fun generateOrder(product: Product): Order {
        // efaId comes from the active child product when totalCredit exceeds 1 or totalUnits
        // exceeds 1. For example, totalCredit 1 with totalUnits 3 still picks the child's efaId.
        // In both cases the active child product must exist, or !! throws. Otherwise efaId is
        // null.
        return super.generateOrder(product).copy(
            efaId = if (product.totalCredit > 1) {
                product.activeChildProduct!!.efaId
            } else if (product.mainTicketDetail?.properties?.totalUnits != null
                && product.mainTicketDetail?.properties?.totalUnits!! > 1
            ) {
                product.activeChildProduct!!.efaId
            } else {
                null
            }
        )
    }

    override fun generateZoneInfo(
        product: Product,
    ): OrderZoneInfo {
        // more than two relation areas are not sent as zone info
        val relationAreas = product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas
        if (!relationAreas.isNullOrEmpty() && relationAreas.size > 2) {
            return OrderZoneInfo(emptyList())
        }

        val originZoneIdOption = product.getProductOption<OriginZoneIdProductOption>()
        val targetZoneIdOption = product.getProductOption<TargetZoneIdProductOption>()
        // The defaults are the first and last base route areas. With only one base area, origin
        // and target both start from it.
        val defaultZoneInfo = super.generateZoneInfo(product)
        var originZoneName = defaultZoneInfo.routeAreas.firstOrNull()?.name
        var originZoneId = defaultZoneInfo.routeAreas.firstOrNull()?.id
        var targetZoneName = defaultZoneInfo.routeAreas.lastOrNull()?.name
        var targetZoneId = defaultZoneInfo.routeAreas.lastOrNull()?.id

        //if zone id is used, then extract "name;id" tokens from this
        val originZoneIdParts = originZoneIdOption?.actualData?.split(";")
        // Only an exact two-token value replaces the defaults: "A;1" gives name A and id 1. Values
        // like "A" or "A;1;x" keep the defaults.
        if (originZoneIdParts?.size == 2) {
            originZoneName = originZoneIdParts.firstOrNull() ?: ""
            originZoneId = originZoneIdParts.lastOrNull() ?: ""
        }

        val targetZoneIdParts = targetZoneIdOption?.actualData?.split(";")
        if (targetZoneIdParts?.size == 2) {
            targetZoneName = targetZoneIdParts.firstOrNull() ?: ""
            targetZoneId = targetZoneIdParts.lastOrNull() ?: ""
        }

        //non-empty relation area values take precedence
        if (!relationAreas.isNullOrEmpty()) {
            val firstArea = relationAreas.firstOrNull()
            // With a single relation area, only the origin is overridden and the target keeps its
            // earlier value.
            val lastArea = if (relationAreas.size > 1) relationAreas.lastOrNull() else null
            if (firstArea != null) {
                if (!firstArea.name.isNullOrEmpty())
                    originZoneName = firstArea.name
                if (!firstArea.id.isNullOrEmpty())
                    originZoneId = firstArea.id
            }
            if (lastArea != null) {
                if (!lastArea.name.isNullOrEmpty())
                    targetZoneName = lastArea.name
                if (!lastArea.id.isNullOrEmpty())
                    targetZoneId = lastArea.id
            }
        }

        // The result always has two entries, but their ids and names can still be null.
        return OrderZoneInfo(
            listOf(
                RouteArea(
                    id = originZoneId, name = originZoneName
                ),
                RouteArea(
                    id = targetZoneId, name = targetZoneName
                )
            )
        )
    }

    // if more than 2 zones (RouteAreas) are set
    override fun generatePurchaseTicketDetail(product: Product): PurchaseTicketDetail? {
        val ptd = super.generatePurchaseTicketDetail(product)
        val relationAreas = product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas
        if (!relationAreas.isNullOrEmpty() && relationAreas.size > 2) {
            // If the base gives no detail, a new one is created. Its routeAreas are replaced by
            // every relation area, in order.
            return (ptd ?: PurchaseTicketDetail()).apply {
                routeAreas = relationAreas.map { RouteArea(id = it.id, name = it.name) }
            }
        }
        // With two or fewer relation areas, the base result is returned unchanged, including null.
        return ptd
    }
}
