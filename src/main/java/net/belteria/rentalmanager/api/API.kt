/*
 * Defines the JSON request and response pairs for rental operations, nested per operation under
 * the API object. Each Request is built from a request body by its companion fromJson, using the
 * shared json instance. Every Request except Providers.Request also has a transient token,
 * attached with withToken after parsing; withToken returns a copy, so the parsed instance keeps an
 * empty token and no token is read from or written to JSON. Responses become text through toJson,
 * and UploadPhoto.Request is parsed by hand so that its photo can arrive as a Base64 string.
 */
package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.common.http.Base64
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.rentalmanager.data.Booking
import net.belteria.rentalmanager.data.CanceledReservation
import net.belteria.rentalmanager.data.Location
import net.belteria.rentalmanager.data.OperatingArea
import net.belteria.rentalmanager.data.Reservation
import net.belteria.rentalmanager.json

/**
 * Request and response types of the API.
 *
 * A [State.Request] carries a [State.Request.token] that is not part of its JSON form.
 */
object API {
    /**
     * Paged listing of active rentals: a null providerIds passes no provider filter, and maxNumber
     * with index select the page.
     */
    class ActiveRentals {
        @Serializable
        data class Request(val providerIds: List<String>?, val maxNumber: Int, val index: Int, val forceReload: Boolean = false) {
            @Transient
            internal var token: String = ""
            /**
             * copy() only carries constructor properties, so the new instance starts with the
             * default token and this assignment is what sets it. For example, a parsed
             * Request(null, 10, 0) given withToken("t") yields a copy whose token is "t", while
             * the original's token stays "".
             */
            internal fun withToken(token: String): Request {
                val r = this.copy()
                r.token = token
                return r
            }
            companion object {
                /**
                 * Decoding throws a SerializationException when the text is not valid JSON or
                 * lacks a required field such as maxNumber.
                 */
                fun fromJson(str: String) = json.decodeFromString<ActiveRentals.Request>(str)
            }
        }

        /**
         * Wraps the bookings list in an object, so the output has the form {"bookings":[...]}.
         */
        @Serializable
        data class Response(val bookings: List<Booking>) {
            fun toJson() = json.encodeToString(this)
        }
    }

    /**
     * The Request here has no token, so the lookup by name is decoded and handled without one.
     */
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

    class ActiveReservations {

        /**
         * Same paging fields as ActiveRentals.Request but with no forceReload, so a forceReload
         * key is not part of this form.
         */
        @Serializable
        data class Request(
            val providerIds: List<String>?,
            val maxNumber: Int,
            val index: Int
        ) {
            // Not part of the serialized form; set per call via withToken
            @Transient
            internal var token = ""

            /**
             * The token is set on the copy; the receiver is left unchanged.
             */
            internal fun withToken(token: String): Request {
                var r = this.copy()
                r.token = token
                return r
            }

            companion object {
                fun fromJson(str: String) = json.decodeFromString<Request>(str)
            }
        }

        @Serializable
        data class Response(
            val reservations: List<Reservation>
        ) {
            fun toJson(): String = json.encodeToString(this)
        }
    }

    class CancelReservation {
        /**
         * Identifies one reservation by provider and an Int reservation id.
         */
        @Serializable
        data class Request(val providerId: String, val reservationId: Int) {
            // Not part of the serialized form.
            @Transient
            internal var token: String = ""

            internal fun withToken(token: String) = copy().also { it.token = token }

            companion object {
                fun fromJson(str: String): Request {
                    // serializer() here resolves to the companion-generated serializer of Request,
                    // equivalent to the reified decodeFromString form used elsewhere.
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

    // Request and response types for creating a rental order
    class CreateRentalOrder {

        /**
         * orderId, paymentId and payStatus are nullable, so a body may give null for them.
         */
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

            internal fun withToken(token: String) = copy().also { it.token = token }

            companion object {
                fun fromJson(str: String): Request = json.decodeFromString(serializer(), str)
            }
        }

        /**
         * orderId is always present in the response while redirectUrl may be null.
         */
        @Serializable
        data class Response(
                val orderId: Long,
                val redirectUrl: String?
        ) {
            fun toJson(): String = json.encodeToString(serializer(), this)
        }
    }

    // Request and response types for creating a reservation, with their JSON helpers.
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
             * Returns the copy with its token set; the original keeps the empty token.
             */
            internal fun withToken(token: String) = copy().also {
                it.token = token
            }

            companion object {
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

    class CurrentCredit {

        /**
         * Asks for one provider's credit; the answer is an Int count in freeMinutes.
         */
        @Serializable
        data class Request(val providerId: String) {
            // Auth token; kept out of the serialized body.
            @Transient
            internal var token: String = ""

            /**
             * Expression form of the same copy-then-set pattern used by the other requests.
             */
            internal fun withToken(token: String): Request =
                    copy().also { it.token = token }

            companion object {
                fun fromJson(str: String): Request =
                        json.decodeFromString(str)
            }
        }

        @Serializable
        data class Response(val freeMinutes: Int) {
            fun toJson(): String = json.encodeToString(this)
            companion object {}
        }
    }

    class DetailedRentalOrder {

        /**
         * orderId is a Long and providerId may be null.
         */
        @Serializable
        data class Request(
            val orderId: Long,
            val providerId: String?
        ) {
            // Not part of the serialized form; set per call via withToken.
            @Transient
            internal var token: String = ""

            internal fun withToken(token: String): Request {
                val copy = this.copy()
                copy.token = token
                return copy
            }

            companion object {
                fun fromJson(str: String): Request = json.decodeFromString(str)
            }
        }


        /**
         * Returns the single booking that belongs to the requested order.
         */
        @Serializable
        data class Response(
            val booking: Booking
        ) {
            fun toJson(): String = json.encodeToString(this)
        }
    }

    class DetailedReservation {
        @Serializable
        data class Request(
            val reservationId: Long,
            val providerId: String?
        ) {
            // Not part of the serialized form
            @Transient
            internal var token: String = ""

            internal fun withToken(token: String): Request {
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

        /**
         * Carries one reservation object, serialized under the key reservation.
         */
        @Serializable
        data class Response(
            val reservation: Reservation
        ) {
            fun toJson(): String {
                return json.encodeToString(serializer(), this)
            }
        }
    }

    // The EndRent request and response types, with their token handling,
    // JSON helpers and serialization.
    class EndRent {
        @Serializable
        data class Request(
            val providerId: String,
            val orderId: Long,
            val operatingArea: OperatingArea?,
            val location: Location?,
            val externalRentalId: String?
        ) {
            @kotlinx.serialization.Transient
            internal var token: String = ""

            internal fun withToken(token: String): Request {
                val copy = this.copy()
                copy.token = token
                return copy
            }

            companion object {
                fun fromJson(str: String) = json.decodeFromString(serializer(), str)
            }
        }

        /**
         * The response carries the booking produced for the ended rental.
         */
        @Serializable
        data class Response(val booking: Booking) {
            fun toJson() = json.encodeToString(serializer(), this)
        }
    }

    class HistoricRentals {
        @Serializable
        data class Request(
            val providerIds: List<String>?,
            val maxNumber: Int,
            val index: Int
        ) {
            // Not serialized; only carried along with the request.
            @Transient
            internal var token: String = ""

            internal fun withToken(token: String): Request = copy().also { it.token = token }

            companion object {
                fun fromJson(str: String) = json.decodeFromString<Request>(str)
            }
        }

        @Serializable
        data class Response(val bookings: List<Booking>) {
            fun toJson(): String = json.encodeToString(this)
        }
    }

    class Invoice {

        @Serializable
        data class Request(val orderId: Long) {

            // Not part of the serialized form
            @Transient
            internal var token: String = ""

            companion object {
                fun fromJson(str: String) = json.decodeFromString(serializer(), str)
            }

            /**
             * apply runs on the copy and returns it, so the result is the tokenized copy, not the
             * receiver.
             */
            internal fun withToken(token: String) = copy().apply { this.token = token }

        }

        /**
         * invoice is a single String field in the response.
         */
        @Serializable
        data class Response(val invoice: String) {

            fun toJson(): String = json.encodeToString(serializer(), this)

            companion object
        }
    }

    /**
     * Only vehicleId and operatingArea are nullable; orderId and providerId are required.
     */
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
             * Declared after the companion; where it sits does not change that it is left out of
             * the JSON.
             */
            @Transient
            internal var token: String = ""

            internal fun withToken(token: String): Request {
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

	/**
	 * message has a default of null, so decoding accepts a body that gives only exceptionType.
	 */
	@Serializable
	data class ErrorResponse(val exceptionType: String, val message: String? = null)

	/**
	 * A serializable class with no properties, so it encodes as an empty JSON object {}.
	 */
	@Serializable
	class EmptyResponse()

	object AddRent {
		@Serializable
		data class Request(val providerId: String, val bikeId: String) {
			/**
			 * Unlike most tokens in API, this one has no internal modifier, so code outside the
			 * module can read or set it.
			 */
			@Transient var token = ""
			internal fun withToken(token: String) = copy().also { it.token = token }

			companion object {
				fun fromJson(str: String) = json.decodeFromString(serializer(), str)
			}
		}

		@Serializable
		data class Response(val booking: Booking) {
			fun toJson(): String = json.encodeToString(serializer(), this)
		}
	}

	/**
	 * Has only a Request, so no toJson is defined under this name.
	 */
	object CancleRent {
		@Serializable
		data class Request(val orderId: Long, val providerId: String) {
			@Transient var token: String = ""
			internal fun withToken(token: String) = copy().also { it.token = token }
			companion object {
				fun fromJson(str: String) = json.decodeFromString(serializer(), str)
			}
		}
	}

	object PauseRent {
		@Serializable
		data class Request(
			val orderId: Long,
			val providerId: String,
			@Serializable(with = CoordinateSerializer::class) val coord: Coordinate?
		) {
			@Transient internal var token: String = ""
			internal fun withToken(token: String) = copy().also { it.token = token }
			companion object {
				fun fromJson(str: String) = json.decodeFromString(serializer(), str)
			}
		}

		@Serializable
		data class Response(val booking: Booking) {
			fun toJson(): String = json.encodeToString(serializer(), this)
		}
	}

	/**
	 * Register and Unregister both take only a providerId and define no Response.
	 */
	object Register {
		@Serializable
		data class Request(val providerId: String) {
			@Transient internal var token = ""
			internal fun withToken(token: String) = copy().also { it.token = token }
			companion object {
				fun fromJson(str: String) = json.decodeFromString(serializer(), str)
			}
		}
	}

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
                return copy().also { it.token = token }
            }

            companion object {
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
                it.token = token
            }

            companion object {
                /** parses a request from its JSON form */
                fun fromJson(str: String): Request = json.decodeFromString(str)
            }
        }

        /**
         * The response reports a String status and an Int type.
         */
        @kotlinx.serialization.Serializable
        data class Response(
            val status: String,
            val type: Int,
        ) {
            /** serializes this response to JSON */
            fun toJson(): String = json.encodeToString(this)
        }
    }

    /**
     * Resuming a paused rental needs only orderId and providerId, and the response returns the
     * resulting booking.
     */
    object UnpauseRent {

        @Serializable
        data class Request(val orderId: Long, val providerId: String) {
            @Transient
            internal var token = ""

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

    class UpdateUid {

        /**
         * Both providerId and uid are required strings.
         */
        @Serializable
        data class Request(val providerId: String, val uid: String) {

            @Transient
            internal var token: String = ""

            internal fun withToken(token: String): Request {
                val copy = this.copy()
                copy.token = token
                return copy
            }

            companion object {
                fun fromJson(str: String) =
                    json.decodeFromString(Request.serializer(), str)
            }
        }
    }

    class UploadPhoto {

        @Serializable
        data class Request(val providerId: String, val orderId: Long, val photo: ByteArray) {

            @Transient
            internal var token: String = ""

            internal fun withToken(token: String): Request {
                val copy = this.copy()
                copy.token = token
                return copy
            }

            // Compares the photo by content rather than by array reference
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false
                other as Request
                if (providerId != other.providerId) return false
                if (orderId != other.orderId) return false
                if (!photo.contentEquals(other.photo)) return false
                return true
            }

            /**
             * Uses contentHashCode so that requests which are equal under the content-based equals
             * also hash the same; each field is folded in with the usual multiplier 31.
             */
            override fun hashCode(): Int {
                var result = providerId.hashCode()
                result = 31 * result + orderId.hashCode()
                result = 31 * result + photo.contentHashCode()
                return result
            }

            companion object {
                fun fromJson(str: String): Request {
                    // The body is read as a plain JsonObject, so the fields are extracted by hand
                    // rather than by the generated serializer.
                    val json2 = json.decodeFromString(JsonObject.serializer(), str)
                    // A missing key makes !! throw a NullPointerException, and jsonPrimitive
                    // throws if the value is an object or array.
                    val providerId = json2["providerId"]!!.jsonPrimitive.content
                    // long throws when the value is not a number that fits in a Long.
                    val orderId = json2["orderId"]!!.jsonPrimitive.long
                    // photo must be a JSON string, which is then handed to the Base64 decoder
                    // below to get the bytes.
                    val photo = json2["photo"]!!.jsonPrimitive.content
                    return Request(providerId, orderId, Base64.decodeFromBase64(photo))
                }
            }
        }

        /**
         * fileName is nullable, so a response may report success with no file name.
         */
        @Serializable
        data class Response(val success: Boolean, val fileName: String?) {
            fun toJson() =
                json.encodeToString(Response.serializer(), this)
        }
    }
}
