package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import net.belteria.rentalmanager.data.Booking
import net.belteria.rentalmanager.data.Location
import net.belteria.rentalmanager.data.OperatingArea
import net.belteria.rentalmanager.json

// The EndRent request and response types, with their token handling,
// JSON helpers and serialization.
object API {
    class EndRent {
        @Serializable
        data class Request(
            val providerId: String,
            val orderId: Long,
            val operatingArea: OperatingArea?,
            val location: Location?,
            val externalRentalId: String?
        ) {
            /**
             * Transient keeps the token out of the JSON in both directions, so fromJson never sets
             * it.
             */
            @kotlinx.serialization.Transient
            internal var token: String = ""

            internal fun withToken(token: String): Request {
                // copy() only carries constructor properties, so the copy starts with the default
                // token and the receiver's token is left unchanged.
                val copy = this.copy()
                copy.token = token
                return copy
            }

            companion object {
                fun fromJson(str: String) = json.decodeFromString(serializer(), str)
            }
        }

        @Serializable
        data class Response(val booking: Booking) {
            fun toJson() = json.encodeToString(serializer(), this)
        }
    }
}
