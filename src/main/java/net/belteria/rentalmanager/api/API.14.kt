package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.rentalmanager.data.Booking
import net.belteria.rentalmanager.data.Location
import net.belteria.rentalmanager.data.OperatingArea
import net.belteria.rentalmanager.json

public object API {

    public class Rent {
        @Serializable
        public data class Request(
            val orderId: Long,
            val vehicleId: String,
            val vehicleType: Int,
            val providerId: String,
            val operatingArea: OperatingArea,
            val reservationId: String?,
            val location: Location?,
            val pricingId: String?
        ) {
            // Not part of the serialized request; attached to a copy via withToken.
            @Transient internal var token: String = ""

            internal fun withToken(token: String): Request {
                // copy() carries only constructor properties, so the copy starts with the default
                // token and the receiver's token is never changed.
                return copy().also { it.token = token }
            }

            companion object {
                /**
                 * Because token is transient, a decoded request always holds the default token,
                 * and withToken must attach a real one.
                 */
                fun fromJson(str: String): Request = json.decodeFromString(serializer(), str)
            }
        }

        @Serializable
        public data class Response(
            val booking: Booking
        ) {
            fun toJson(): String = json.encodeToString(serializer(), this)
        }
    }
}
