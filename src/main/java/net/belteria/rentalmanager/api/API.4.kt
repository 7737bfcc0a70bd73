package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.rentalmanager.data.OperatingArea
import net.belteria.rentalmanager.json

object API {

    // Request and response types for creating a rental order
    class CreateRentalOrder {

        @Serializable
        data class Request(
                val providerId: String,
                val operatingArea: OperatingArea,
                val isCanceled: Boolean,
                val orderId: Long?,
                val paymentId: String?,
                val payStatus: String?,
                var payPalRequestId: String?,
        ) {
            // Not part of the serialized form
            @Transient
            internal var token = ""

            /**
             * copy() carries only constructor properties, so the token is set on the copy
             * afterwards; the receiver keeps its own token.
             */
            internal fun withToken(token: String) = copy().also { it.token = token }

            companion object {
                /**
                 * The token is transient, so a decoded request always has an empty token until
                 * withToken is called.
                 */
                fun fromJson(str: String): Request = json.decodeFromString(serializer(), str)
            }
        }

        @Serializable
        data class Response(
                val orderId: Long,
                val redirectUrl: String?
        ) {
            fun toJson(): String = json.encodeToString(serializer(), this)
        }
    }
}
