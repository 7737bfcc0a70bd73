/*
 * Declares the suspending operations of a rental client, where each operation returns a Result
 * holding either a value or an Error. Results can be written back out as JSON. Configuration is
 * read from JSON through the shared json instance. The convert extension maps a kotlin.Result into
 * this Result type, and it expects every failure to carry an ErrorException.
 */
package net.belteria.rentalmanager

import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Transient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import net.belteria.rentalmanager.api.API
import net.belteria.rentalmanager.data.Provider

interface RentalManager {

    @Serializable
    data class Configuration(
        val baseUrl: String,
        val enableLogging: Boolean = false,
        val enableCaching: Boolean = true,
        val useMockBackend: Boolean = false
    ) {
        companion object {
            /**
             * Fields missing from the input take their defaults, so {"baseUrl":"x"} gives logging
             * off, caching on and the mock backend off.
             */
            fun fromJson(str: String): Configuration = json.decodeFromString(str)
        }
    }

    /**
     * A Result counts as successful only when error is null. valueSerializer is kept out of
     * serialization, so it exists only in memory to let toJson encode the generic value.
     */
    @Serializable
    class Result<T> @PublishedApi internal constructor(
        val value: T? = null,
        val error: Error? = null,
        @Transient val valueSerializer: KSerializer<T>? = null
    ) {
        companion object {
            /**
             * Reified T lets the serializer be captured at the call site, which is why successes
             * should be built here rather than through the constructor.
             */
            inline fun <reified T> success(value: T) = Result(value = value, valueSerializer = serializer<T>())
            /**
             * Error results carry no serializer, which is fine because value stays null and toJson
             * never encodes it.
             */
            fun <T> error(error: Error) = Result<T>(error = error)
        }

        /**
         * A Result with both value and error null still counts as successful.
         */
        val isSuccessful get() = error == null

        val isError get() = error != null

        /**
         * Only the keys that are present get written, so a success yields {"value":…} and a
         * failure yields {"error":…}. A non-null value needs valueSerializer, which success
         * supplies.
         */
        fun toJson(): String = buildJsonObject {
            value?.let { put("value", json.encodeToJsonElement(valueSerializer!!, it)) }
            error?.let { json.encodeToJsonElement(it).let { put("error", it) } }
        }.toString()
    }

    var token: String

    /** The paths of the log files written while logging is enabled. */
    fun logfiles(): List<String>

    suspend fun getUid(): Result<String>
    suspend fun setUid(uid: String): Result<Unit>

    // User
    suspend fun register(data: API.Register.Request): Result<Unit>
    suspend fun unregister(data: API.Unregister.Request): Result<Unit>

    suspend fun userRentalProviders(): Result<List<Provider>>

    suspend fun rentalProviders(): Result<List<Provider>>

    suspend fun activeRentals(data: API.ActiveRentals.Request): Result<API.ActiveRentals.Response>
    suspend fun historicRentals(data: API.HistoricRentals.Request): Result<API.HistoricRentals.Response>

    suspend fun detailedRentalOrder(data: API.DetailedRentalOrder.Request): Result<API.DetailedRentalOrder.Response>
    suspend fun detailedReservation(data: API.DetailedReservation.Request): Result<API.DetailedReservation.Response>

    suspend fun open(data: API.Open.Request): Result<API.Open.Response>
    suspend fun state(data: API.State.Request): Result<API.State.Response>

    suspend fun activeReservations(data: API.ActiveReservations.Request): Result<API.ActiveReservations.Response>
    suspend fun createReservation(data: API.CreateReservation.Request): Result<API.CreateReservation.Response>
    suspend fun cancelReservation(data: API.CancelReservation.Request): Result<API.CancelReservation.Response>

    suspend fun createRentalOrder(data: API.CreateRentalOrder.Request): Result<API.CreateRentalOrder.Response>

    suspend fun rent(data: API.Rent.Request): Result<API.Rent.Response>
    suspend fun endRent(data: API.EndRent.Request): Result<API.EndRent.Response>
    suspend fun pauseRental(data: API.PauseRent.Request): Result<API.PauseRent.Response>
    suspend fun unpauseRental(data: API.UnpauseRent.Request): Result<API.UnpauseRent.Response>

    suspend fun uploadPhoto(data: API.UploadPhoto.Request): Result<API.UploadPhoto.Response>

    suspend fun requestInvoice(data: API.Invoice.Request): Result<API.Invoice.Response>

    suspend fun currentCredit(data: API.CurrentCredit.Request): Result<API.CurrentCredit.Response>
}

// "convert" sealed error / success result to simple error / success result
internal inline fun <reified T : Any> kotlin.Result<T>.convert(): RentalManager.Result<T> =
    when {
        // The success value is unwrapped with !!, hence the T : Any bound. A failure must hold an
        // ErrorException, whose error is passed through unchanged.
        isSuccess -> RentalManager.Result.success(getOrNull()!!)
        else -> RentalManager.Result.error<T>((exceptionOrNull() as ErrorException).error)
    }
