package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.rentalmanager.data.Booking
import net.belteria.rentalmanager.json

object API {

    class DetailedRentalOrder {

        @Serializable
        data class Request(
            val orderId: Long,
            val providerId: String?
        ) {
            // Not part of the serialized form; set per call via withToken.
            @Transient
            internal var token: String = ""

            internal fun withToken(token: String): Request {
                // copy() carries only constructor properties, so the copy starts with an empty
                // token; the receiver keeps its own token unchanged.
                val copy = this.copy()
                copy.token = token
                return copy
            }

            companion object {
                /**
                 * Decoded requests always carry an empty token until withToken is applied.
                 */
                fun fromJson(str: String): Request = json.decodeFromString(str)
            }
        }


        @Serializable
        data class Response(
            val booking: Booking
        ) {
            fun toJson(): String = json.encodeToString(this)
        }
    }

}
