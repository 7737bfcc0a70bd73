package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.rentalmanager.data.Booking
import net.belteria.rentalmanager.json

object API {
    class ActiveRentals {
        @Serializable
        data class Request(val providerIds: List<String>?, val maxNumber: Int, val index: Int, val forceReload: Boolean = false) {
            /**
             * Never serialized, so a request decoded by fromJson always has an empty token until
             * withToken sets one.
             */
            @Transient
            internal var token: String = ""
            internal fun withToken(token: String): Request {
                // copy() only carries constructor properties, so the token starts empty here and
                // must be set afterwards; the original request keeps its own token.
                val r = this.copy()
                r.token = token
                return r
            }
            companion object {
                fun fromJson(str: String) = json.decodeFromString<ActiveRentals.Request>(str)
            }
        }

        @Serializable
        data class Response(val bookings: List<Booking>) {
            fun toJson() = json.encodeToString(this)
        }
    }

    class Providers {
        @Serializable
        data class Request(val name: String) {
            companion object {
                fun fromJson(str: String) = json.decodeFromString<Request>(str)
            }
        }

        @Serializable
        data class Response(val providers: List<ProviderState>) {
            fun toJson() = json.encodeToString(this)
        }
    }

}
