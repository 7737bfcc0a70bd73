package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.rentalmanager.data.Reservation
import net.belteria.rentalmanager.json

object API{
    class ActiveReservations {

        @Serializable
        data class Request(
            val providerIds: List<String>?,
            val maxNumber: Int,
            val index: Int
        ) {
            // Not part of the serialized form; set per call via withToken
            @Transient
            internal var token = ""

            internal fun withToken(token: String): Request {
                // copy() takes only constructor properties, so the copy starts with an empty token
                // and the receiver keeps its own.
                var r = this.copy()
                r.token = token
                return r
            }

            companion object {
                /**
                 * A decoded request never carries a token, because token is transient; add one
                 * with withToken.
                 */
                fun fromJson(str: String) = json.decodeFromString<Request>(str)
            }
        }

        @Serializable
        data class Response(
            val reservations: List<Reservation>
        ) {
            fun toJson(): String = json.encodeToString(this)
        }
    }

}
