package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.rentalmanager.data.Reservation
import net.belteria.rentalmanager.json

object API {
    class DetailedReservation {
        @Serializable
        data class Request(
            val reservationId: Long,
            val providerId: String?
        ) {
            // Not part of the serialized form
            @Transient
            internal var token: String = ""

            /**
             * Requests that differ only in token compare equal, because data class equality covers
             * constructor properties alone.
             */
            internal fun withToken(token: String): Request {
                // copy() carries only constructor properties, so the token is set on the copy and
                // the receiver keeps its own.
                val request = this.copy()
                request.token = token
                return request
            }

            companion object {
                fun fromJson(str: String): Request {
                    return json.decodeFromString(serializer(), str)
                }
            }
        }

        @Serializable
        data class Response(
            val reservation: Reservation
        ) {
            fun toJson(): String {
                return json.encodeToString(serializer(), this)
            }
        }
    }

}
