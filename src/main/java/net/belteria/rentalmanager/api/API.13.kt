package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.rentalmanager.data.Booking
import net.belteria.rentalmanager.json

object API {
	@Serializable
	data class ErrorResponse(val exceptionType: String, val message: String? = null)

	@Serializable
	class EmptyResponse()

	object AddRent {
		@Serializable
		data class Request(val providerId: String, val bikeId: String) {
			/**
			 * Transient keeps the token out of JSON in both directions; a decoded request always
			 * has an empty token, so the default is required.
			 */
			@Transient var token = ""
			/**
			 * copy() only carries constructor properties, so the copy's token starts empty and is
			 * set here; the original request keeps its own token.
			 */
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
			/**
			 * Same rule as in AddRent: the token is never read from or written to JSON.
			 */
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

}
