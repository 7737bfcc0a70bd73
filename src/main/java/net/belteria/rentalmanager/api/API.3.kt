package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.rentalmanager.data.CanceledReservation
import net.belteria.rentalmanager.json

object API {
    class CancelReservation {
        @Serializable
        data class Request(val providerId: String, val reservationId: Int) {
            // Not part of the serialized form.
            @Transient
            internal var token: String = ""

            /**
             * copy() carries only constructor properties, so the new instance starts with an empty
             * token, which is then set; the receiver's token is unchanged.
             */
            internal fun withToken(token: String) = copy().also { it.token = token }

            companion object {
                fun fromJson(str: String): Request {
                    // Because token is transient, a decoded request always has an empty token
                    // until withToken is called.
                    return json.decodeFromString(serializer(), str)
                }
            }
        }

        @Serializable
        data class Response(val canceledReservation: CanceledReservation) {
            fun toJson(): String {
                return json.encodeToString(serializer(), this)
            }
        }
    }
}
