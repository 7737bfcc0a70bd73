package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.rentalmanager.data.Booking
import net.belteria.rentalmanager.data.OperatingArea
import net.belteria.rentalmanager.json

object API {

    class Open {
        @Serializable
        data class Request(
            val vehicleId: String?,
            val orderId: Long,
            val providerId: String,
            val operatingArea: OperatingArea?
        ) {

            companion object {
                fun fromJson(str: String): Request {
                    return json.decodeFromString<Request>(str)
                }
            }

            /**
             * Left out of JSON, so a Request from fromJson carries the default token until
             * withToken is called.
             */
            @Transient
            internal var token: String = ""

            internal fun withToken(token: String): Request {
                // copy() rebuilds only constructor properties, so the copy starts with the default
                // token before it is set, and the original request keeps its own.
                val request = this.copy()
                request.token = token
                return request
            }
        }

        @Serializable
        data class Response(
            val booking: Booking
        ) {
            fun toJson(): String {
                return json.encodeToString<Response>(this)
            }
        }
    }

}
