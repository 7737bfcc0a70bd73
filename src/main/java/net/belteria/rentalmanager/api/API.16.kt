package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.rentalmanager.json
import net.belteria.rentalmanager.data.Booking

object API {


    object UnpauseRent {

        @Serializable
        data class Request(val orderId: Long, val providerId: String) {
            /**
             * Left out of the JSON, so a request decoded by fromJson always starts with an empty
             * token.
             */
            @Transient
            internal var token = ""

            /**
             * copy() carries only constructor properties, so the receiver keeps its own token and
             * only the returned request holds the new one.
             */
            internal fun withToken(token: String): Request = copy().also { it.token = token }

            companion object {
                fun fromJson(str: String) = json.decodeFromString<Request>(str)
            }
        }

        @Serializable
        data class Response(val booking: Booking) {

            fun toJson() = json.encodeToString(this)
        }
    }

    object Unregister {

        @Serializable
        data class Request(val providerId: String) {
            @Transient
            internal var token = ""

            internal fun withToken(token: String): Request = copy().also { it.token = token }

            companion object {
                fun fromJson(str: String) = json.decodeFromString<Request>(str)
            }
        }
    }
}
