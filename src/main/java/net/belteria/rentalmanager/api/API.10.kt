package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.rentalmanager.data.Booking
import net.belteria.rentalmanager.json

object API {

    class HistoricRentals {
        @Serializable
        data class Request(
            val providerIds: List<String>?,
            val maxNumber: Int,
            val index: Int
        ) {
            // Not serialized; only carried along with the request.
            @Transient
            internal var token: String = ""

            /**
             * copy() does not carry the body property token, so the copy starts empty and gets the
             * new one; the receiver keeps its own.
             */
            internal fun withToken(token: String): Request = copy().also { it.token = token }

            companion object {
                /**
                 * A decoded request always has an empty token, since token is never read from
                 * JSON.
                 */
                fun fromJson(str: String) = json.decodeFromString<Request>(str)
            }
        }

        @Serializable
        data class Response(val bookings: List<Booking>) {
            fun toJson(): String = json.encodeToString(this)
        }
    }

}
