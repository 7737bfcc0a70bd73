package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.encodeToString
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.rentalmanager.data.Reservation
import net.belteria.rentalmanager.json

// Request and response types for creating a reservation, with their JSON helpers.

object API {

    class CreateReservation {
        @Serializable
        data class Request(
            val placeId: String?,
            @Serializable(with = ISO8601DateTimeSerializer::class)
            val start: DateTime,
            @Serializable(with = ISO8601DateTimeSerializer::class)
            val end: DateTime,
            val vehicleId: String?,
            val vehicleCount: Int,
            val rentalProviderId: String,
            val operatingAreaId: String?,
            val operatingAreaName: String?,
        ) {
            // Not part of the serialized form
            @Transient
            internal var token = ""

            /**
             * copy() carries over only constructor properties, so the new request starts with an
             * empty token before this one is set, and the receiver keeps its own. Being outside
             * the constructor, token also plays no part in equals or hashCode.
             */
            internal fun withToken(token: String) = copy().also {
                it.token = token
            }

            companion object {
                /**
                 * A decoded request always has an empty token, because token is never read from
                 * JSON.
                 */
                fun fromJson(str: String): Request = json.decodeFromString(str)
            }
        }

        @Serializable
        data class Response(
            val reservation: Reservation
        ) {
            fun toJson(): String = json.encodeToString(this)
        }
    }

}
