package net.belteria.rentalmanager.api

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.rentalmanager.data.OperatingArea
import net.belteria.rentalmanager.json

/**
 * Request and response types of the API.
 *
 * A [State.Request] carries a [State.Request.token] that is not part of its JSON form.
 */
object API {
    class State {
        /**
         * Update the rental status of a specific order and vehicle of a provider.
         */
        @kotlinx.serialization.Serializable
        data class Request(
            /** the rental vehicle's id */
            val vehicleId: String,
            /** the provider id */
            val providerId: String,
            val orderId: Long,
            val operatingArea: OperatingArea?,
        ) {
            /** not serialized; set through [withToken] */
            @kotlinx.serialization.Transient
            internal var token: String = ""

            /** returns a copy of this request carrying the given token */
            internal fun withToken(token: String): Request = copy().also {
                // copy() rebuilds only constructor properties, so the copy starts with an empty
                // token and must be set here; the original keeps its own. Equality and hashing
                // ignore the token, so requests differing only in token compare equal.
                it.token = token
            }

            /**
             * A decoded request always has an empty token, because transient fields are left at
             * their default.
             */
            companion object {
                /** parses a request from its JSON form */
                fun fromJson(str: String): Request = json.decodeFromString(str)
            }
        }

        @kotlinx.serialization.Serializable
        data class Response(
            val status: String,
            val type: Int,
        ) {
            /** serializes this response to JSON */
            fun toJson(): String = json.encodeToString(this)
        }
    }
}
