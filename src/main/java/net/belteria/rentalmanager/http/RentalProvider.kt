/*
 * Describes a rental provider for decoding with kotlinx.serialization, nesting provider-wide
 * capabilities and a list of per-area capabilities, each with an optional contact. Keys without
 * defaults must appear in the input.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * customerType, active and capabilities have no defaults, so decoding fails when any of them is
 * missing.
 */
@Serializable
data class RentalProvider(
    val rentalProviderId: String? = null,
    val rentalProviderName: String? = null,
    val customerType: Int,
    val active: Boolean,
    val capabilities: Capabilities
) {

    @Serializable
    data class Capabilities(
        val register: Boolean,
        @JsonNames("UnRegister")
        val unregister: Boolean,
        @JsonNames("OperationAreaCapabilities", "OperationAreaCapabilites")
        val operatingAreaCapabilities: List<OperatingAreaCapabilities> = emptyList(),
    )

    @Serializable
    data class Contact(
        val email: String?,
        val phone: String?,
        val termsOfCondition: String?,
    )

    /**
     * Every field has a default, so an entry holding only an area id decodes with everything else
     * false, zero or null.
     */
    @Serializable
    data class OperatingAreaCapabilities(
        @JsonNames("OperationAreaId", "operationAreaId")
        val operatingAreaId: String? = null,
        val rent: Boolean = false,
        val endRent: Int = 0,
        val pause: Int = 0,
        @JsonNames("UnPause")
        val unpause: Boolean = false,
        val state: Boolean = false,
        val activeRentals: Boolean = false,
        val open: Boolean = false,
        val updateReservation: Boolean = false,
        val reservation: Boolean = false,
        val reservationDuration: Int = 0,
        val reservationVehicleMaxCount: Int = 0,
        val cancelReservation: Boolean = false,
        val updateUidCard: Boolean = false,
        val credit: Boolean = false,
        val locationTransfer: Int = 0,
        val contact: Contact? = null,
        val idVerification: List<String>? = null,
        val endRidePhoto: Boolean = false,
        val vehicleType: Int = 0,
        val pricingId: Boolean = false
    )
}
