package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.rentalmanager.json

object API {

    class Invoice {

        @Serializable
        data class Request(val orderId: Long) {

            // Not part of the serialized form
            @Transient
            internal var token: String = ""

            companion object {
                /**
                 * The token is never read from JSON; decoded requests keep its default.
                 */
                fun fromJson(str: String) = json.decodeFromString(serializer(), str)
            }

            /**
             * copy() carries only orderId, so the token is set on the new instance and the
             * receiver's token is left unchanged.
             */
            internal fun withToken(token: String) = copy().apply { this.token = token }

        }

        @Serializable
        data class Response(val invoice: String) {

            fun toJson(): String = json.encodeToString(serializer(), this)

            companion object
        }
    }
}
