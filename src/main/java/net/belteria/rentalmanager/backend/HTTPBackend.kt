/*
 * Connects the app's public rental API to a JSON-over-HTTP server. For each call, a converter
 * turns the API request into an http payload, HTTPBackend posts it with the caller's token, and a
 * matching *2PublicApi function turns the decoded answer back into API and data types. All
 * failures are funnelled through HTTPBackend.call into failed Results built from an Error. Each
 * *2PublicApi function casts the failure back to ErrorException to pass its error on, so it relies
 * on call producing no other kind of failure. The converters share no state; the only state is the
 * HTTP client and logger held by HTTPBackend.
 */
package net.belteria.rentalmanager.backend

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.Result
import kotlinx.serialization.Serializable
import net.belteria.common.http.Base64
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.PlatformUtils
import net.belteria.common.util.getPlatform
import net.belteria.rentalmanager.Error
import net.belteria.rentalmanager.ErrorException
import net.belteria.rentalmanager.json
import net.belteria.rentalmanager.error
import net.belteria.rentalmanager.api.API
import net.belteria.rentalmanager.api.Backend
import net.belteria.rentalmanager.data.Capabilities
import net.belteria.rentalmanager.data.Contact
import net.belteria.rentalmanager.data.EndRentCapability
import net.belteria.rentalmanager.data.OperatingArea
import net.belteria.rentalmanager.data.OperatingAreaCapabilities
import net.belteria.rentalmanager.data.PauseCapability
import net.belteria.rentalmanager.data.Provider
import net.belteria.rentalmanager.data.RentalState
import net.belteria.rentalmanager.http.ActiveRentals
import net.belteria.rentalmanager.http.ActiveReservations
import net.belteria.rentalmanager.http.BaseResponse
import net.belteria.rentalmanager.http.Booking
import net.belteria.rentalmanager.http.CancelReservation
import net.belteria.rentalmanager.http.CanceledReservation
import net.belteria.rentalmanager.http.CommonOption
import net.belteria.rentalmanager.http.Costs
import net.belteria.rentalmanager.http.CreateRentalOrder
import net.belteria.rentalmanager.http.CreateReservation
import net.belteria.rentalmanager.http.Credit
import net.belteria.rentalmanager.http.DetailedRentalOrder
import net.belteria.rentalmanager.http.DetailedReservation
import net.belteria.rentalmanager.http.EndRent
import net.belteria.rentalmanager.http.HistoricRentals
import net.belteria.rentalmanager.http.Invoice
import net.belteria.rentalmanager.http.Location
import net.belteria.rentalmanager.http.Open
import net.belteria.rentalmanager.http.PauseRent
import net.belteria.rentalmanager.http.Register
import net.belteria.rentalmanager.http.Rent
import net.belteria.rentalmanager.http.RentalProvider
import net.belteria.rentalmanager.http.Reservation
import net.belteria.rentalmanager.http.State
import net.belteria.rentalmanager.http.UnpauseRent
import net.belteria.rentalmanager.http.Unregister
import net.belteria.rentalmanager.http.UpdateUid
import net.belteria.rentalmanager.http.UploadPhoto
import net.belteria.rentalmanager.http.Vehicle

//---------------------- Call Rent-Invoice -------------------------

private fun convert(request: API.Invoice.Request) = Invoice.Payload(listOf(request.orderId))

/**
 * Unwraps the failure's ErrorException and rewraps only its error, so the caller sees the same
 * Error that call logged; on success the single invoice field is copied into the API response.
 */
internal fun InvoiceResponse2PublicApi(result: Result<Invoice.Response>): Result<API.Invoice.Response> {
    if (result.isFailure) {
        // The cast holds because call builds every failure through failure(), which creates it
        // from an Error; any other exception type here would make the cast throw
        // ClassCastException.
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    // getOrThrow cannot throw at this point, since the failure case has already returned.
    val response = result.getOrThrow()
    return Result.success(response.convert())
}

/**
 * Copies only the invoice field; anything else in the http response is dropped.
 */
private fun Invoice.Response.convert() = API.Invoice.Response(this.invoice)

//---------------------- Call Rent-CurrentCredit -------------------------

private fun convert(request: API.CurrentCredit.Request) = Credit.Payload(request.providerId)

/**
 * Answers the current credit with just the free time in minutes taken from the server response.
 */
internal fun CreditResponse2PublicApi(result: Result<Credit.Response>): Result<API.CurrentCredit.Response> {
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // A successful answer must carry freeTimeInMinutes; if it is absent, !! throws
    // NullPointerException to the caller instead of returning a failed Result.
    return Result.success(API.CurrentCredit.Response(response.freeTimeInMinutes!!))
}

//---------------------- Call Rent-UploadPhoto -------------------------

private fun convert(request: API.UploadPhoto.Request) =
    UploadPhoto.Payload(request.providerId, request.orderId, Base64.encodeToBase64(request.photo))

/**
 * Passes the server's success flag and stored file name through unchanged; the photo bytes were
 * Base64-encoded by the request converter above.
 */
private fun UploadPhoto.Response.convert() =
    API.UploadPhoto.Response(this.success, this.fileName)

/**
 * Same failure unwrapping as the other *2PublicApi functions; success converts through
 * UploadPhoto.Response.convert.
 */
internal fun UploadPhotoResponse2PublicApi(result: Result<UploadPhoto.Response>): Result<API.UploadPhoto.Response> {
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    return Result.success(response.convert())
}

//---------------------- Call Rent-CreateReservation -------------------------

private fun convert(request: API.CreateReservation.Request) = CreateReservation.Payload(
    placeId = request.placeId,
    start = request.start,
    end = request.end,
    vehicleId = request.vehicleId,
    vehicleCount = request.vehicleCount,
    rentalProviderId = request.rentalProviderId,
    operatingAreaId = request.operatingAreaId,
    operatingAreaName = request.operatingAreaName
)

/**
 * A successful create answer is expected to hold the new reservation, which is converted through
 * the matching convert overload below.
 */
internal fun CreateReservationResponse2PublicApi(result: Result<CreateReservation.Response>): Result<API.CreateReservation.Response> {
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // If reservation is null, !! throws NullPointerException out of this function rather than
    // giving a failed Result.
    val reservation = convert(response.reservation!!)
    return Result.success(API.CreateReservation.Response(reservation))
}

//---------------------- Call Rent-CancelReservation -------------------------

private fun convert(request: API.CancelReservation.Request) = CancelReservation.Payload(
    reservationId = request.reservationId,
    provider = request.providerId
)

/**
 * Converts the cancel answer into the API response, reducing the canceled reservation to its
 * booking id.
 */
internal fun CancelReservationResponse2PublicApi(result: Result<CancelReservation.Response>): Result<API.CancelReservation.Response> {
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // canceledReservation must be present on success, or !! throws.
    val canceledReservation = convert(response.canceledReservation!!)
    return Result.success(API.CancelReservation.Response(canceledReservation))
}

//---------------------- Call Rent-ActiveReservations -------------------------

private fun convert(request: API.ActiveReservations.Request) = ActiveReservations.Payload(
    providerIds = request.providerIds,
    maxNumber = request.maxNumber,
    index = request.index
)

/**
 * The paging values maxNumber and index were sent by the request converter; this only maps the
 * returned list.
 */
internal fun ActiveReservationsResponse2PublicApi(result: Result<ActiveReservations.Response>): Result<API.ActiveReservations.Response> {
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // reservations must be non-null on success; an empty list passes through as an empty result.
    val reservations = convert(response.reservations!!)
    return Result.success(API.ActiveReservations.Response(reservations))
}

/**
 * Keeps only bookingId; other fields of the http CanceledReservation are not carried over.
 */
private fun convert(canceledReservation: CanceledReservation): net.belteria.rentalmanager.data.CanceledReservation {
    return net.belteria.rentalmanager.data.CanceledReservation(canceledReservation.bookingId)
}

/**
 * Maps element by element, so order and size of the server list are kept.
 */
private fun convert(reservations: List<Reservation>): List<net.belteria.rentalmanager.data.Reservation> {
    return reservations.map { convert(it) }
}

/**
 * Field-for-field copy, except reservationType and reservationState become type and state, and the
 * nested rental provider goes through RentalProvider.convert.
 */
private fun convert(reservation: Reservation): net.belteria.rentalmanager.data.Reservation {
    return net.belteria.rentalmanager.data.Reservation(
        id = reservation.id,
        placeId = reservation.placeId,
        placeName = reservation.placeName,
        vehicleCount = reservation.vehicleCount,
        provider = reservation.rentalProvider.convert(),
        type = reservation.reservationType,
        state = reservation.reservationState,
        startsOn = reservation.startsOn,
        expiresOn = reservation.expiresOn
    )
}

//---------------------- Call Rent-DetailedRentalOrder -------------------------

fun API.DetailedRentalOrder.Request.convert() =
    DetailedRentalOrder.Payload(this.orderId, this.providerId)

/**
 * Turns a detailed rental order answer into a data Booking through Booking.convert.
 */
fun DetailedRentalOrderResponse2PublicApi(result: Result<DetailedRentalOrder.Response>): Result<API.DetailedRentalOrder.Response> {
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // rentalOrder must be present on success; !! throws otherwise.
    val booking = response.rentalOrder!!.convert()
    return Result.success(API.DetailedRentalOrder.Response(booking))
}

//---------------------- Call Rent-DetailedReservation -------------------------

fun API.DetailedReservation.Request.convert() =
    DetailedReservation.Payload(this.reservationId, this.providerId)

/**
 * Turns a detailed reservation answer into the data Reservation through the matching convert
 * overload.
 */
fun DetailedReservationResponse2PublicApi(result: Result<DetailedReservation.Response>): Result<API.DetailedReservation.Response> {
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // reservation is required on success; a missing value throws from !! instead of failing the
    // Result.
    val reservation = convert(response.reservation!!)
    return Result.success(API.DetailedReservation.Response(reservation))
}

//---------------------- Call Rent-Register -------------------------

fun net.belteria.rentalmanager.data.Location.convert() = Location(this.id, this.name, this.coord)

/**
 * Only the provider id is sent; the token travels as the bearer header set by post.
 */
fun API.Register.Request.convert() = Register.Payload(this.providerId)

/**
 * Takes Result<Any> so that any answer type fits; the body is ignored and success becomes Unit.
 */
fun RegisterResponse2PublicApi(result: Result<Any>): Result<Unit> {
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }
    return Result.success(Unit)
}

// ---------------------- Call Rent-Unregister -------------------------

fun API.Unregister.Request.convert() = Unregister.Payload(this.providerId)

/**
 * Same shape as RegisterResponse2PublicApi: only success or the unwrapped Error survives.
 */
fun UnregisterResponse2PublicApi(result: Result<Any>): Result<Unit> {
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    return Result.success(Unit)
}

// ---------------------- Call Rent-UpdateUid -------------------------

fun API.UpdateUid.Request.convert() = UpdateUid.Payload(
    this.providerId,
    this.uid,
)

// ---------------------- Call Rent-Rent -------------------------

fun API.Rent.Request.convert() : Rent.Payload {
    // The rental order id is not a field of Rent.Payload; it is sent as a key/value CommonOption
    // named RentalOrderId.
    val options = listOf(
        CommonOption(key = "RentalOrderId", value = this.orderId.toString()),
    )

    // The operating area is split into separate id and name fields, and location is converted only
    // when present.
    return Rent.Payload(
        vehicleId = this.vehicleId,
        vehicleType = this.vehicleType,
        location = this.location?.convert(),
        rentalProviderId = this.providerId,
        reservationId = this.reservationId,
        operatingAreaId = this.operatingArea.id,
        operatingAreaName = this.operatingArea.name,
        pricingId = this.pricingId,
        commonOption = options,
    )
}

/**
 * Reverse of the data-to-http Location converter: id, name and coord are copied positionally.
 */
fun Location.convert() = net.belteria.rentalmanager.data.Location(this.id, this.name, this.coord)

/**
 * A successful rent answer yields the booking, converted with Booking.convert.
 */
fun RentResponse2PublicApi(result: Result<Rent.Response>) : Result<API.Rent.Response> {
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // booking must be present on success, or !! throws NullPointerException.
    val booking = response.booking!!.convert()
    return Result.success(API.Rent.Response(booking))
}

// ---------------------- Call Rent-CreateOrder -------------------------

fun API.CreateRentalOrder.Request.convert() : CreateRentalOrder.Payload {
    // Tags the order with the running platform's name under the OperatingSystem key, taken from
    // getPlatform at call time.
    val options = listOf(
        CommonOption(key = "OperatingSystem", value = getPlatform(PlatformUtils).name),
    )

    // providerId fills rentalProviderId and orderId fills rentalOrderId.
    return CreateRentalOrder.Payload(
        rentalProviderId = this.providerId,
        operatingAreaId = this.operatingArea.id,
        isCanceled = this.isCanceled,
        paymentId = this.paymentId,
        rentalOrderId = this.orderId,
        payStatus = this.payStatus,
        commonOptions = options,
    )
}

/**
 * Passes the server's rentalOrderId and redirectUrl through unchanged; neither is checked for null
 * here.
 */
fun CreateOrderResponse2PublicApi(result: Result<CreateRentalOrder.Response>) : Result<API.CreateRentalOrder.Response> {
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // The result carries only these two fields; other parts of the answer are dropped.
    return Result.success(API.CreateRentalOrder.Response(response.rentalOrderId, response.redirectUrl))
}

// ---------------------- Call Rent-PauseRent -------------------------

fun PauseRentResponse2PublicApi(result: Result<PauseRent.Response>) : Result<API.PauseRent.Response> {
    // Pausing answers with the updated booking, which is converted for the caller.
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // A missing booking on success makes !! throw before any conversion.
    val booking = response.booking!!
    return Result.success(API.PauseRent.Response(booking.convert()))
}

/**
 * Sends the order, provider and the coordinate given by the caller, unconverted.
 */
fun API.PauseRent.Request.convert() = PauseRent.Payload(
    orderId = this.orderId,
    providerId = this.providerId,
    coord = this.coord,
)

// ---------------------- Call Rent-UnpauseRent -------------------------

fun UnpauseRentResponse2PublicApi(result: Result<UnpauseRent.Response>) : Result<API.UnpauseRent.Response> {
    // Mirrors PauseRentResponse2PublicApi for resuming a paused rental.
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // booking is required; !! throws if the server omits it.
    val booking = response.booking!!
    return Result.success(API.UnpauseRent.Response(booking.convert()))
}

/**
 * Unlike pausing, no coordinate is sent.
 */
fun API.UnpauseRent.Request.convert() = UnpauseRent.Payload(
    orderId = this.orderId,
    providerId = this.providerId,
)

// ---------------------- Call Rent-HistoricRentals -------------------------

fun HistoricRentalsResponse2PublicApi(result: Result<HistoricRentals.Response>) : Result<API.HistoricRentals.Response> {
    // Converts a page of past rentals into data Bookings.
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // A missing bookings list is read as no history, so the caller gets an empty list rather than
    // an error.
    val bookings = response.bookings ?: listOf()
    return Result.success(API.HistoricRentals.Response(bookings.map { it.convert() }))
}

/**
 * Central booking converter used by rent, pause, unpause, open, end and the rental lists; optional
 * parts stay null when absent, and rentalState goes through RentalState.fromValue.
 */
fun Booking.convert() : net.belteria.rentalmanager.data.Booking {
    return net.belteria.rentalmanager.data.Booking(
        id = this.id,
        externalVehicleId = this.externalRentalCode,
        externalBookingId = this.externalRentalId,
        rentalProvider = this.rentalProvider.convert(),
        origin = this.origin?.convert(),
        destination = this.destination?.convert(),
        vehicle = this.vehicle?.convert(),
        startingTime = this.startingTime,
        endingTime = this.endingTime,
        rentalState = RentalState.fromValue(this.rentalState),
        costs = this.costs?.convert(),
    )
}

/**
 * Positional mapping in the order currency, netPrice, vatRate, grossPrice, vat; if the data Costs
 * constructor order changes, values of the same type would be swapped without a compile error.
 */
fun Costs.convert() = net.belteria.rentalmanager.data.Costs(
    this.currency,
    this.netPrice,
    this.vatRate,
    this.grossPrice,
    this.vat,
)

/**
 * Missing id or code become empty strings so the data Vehicle can hold non-null values.
 */
fun Vehicle.convert() : net.belteria.rentalmanager.data.Vehicle {
    return net.belteria.rentalmanager.data.Vehicle(
        id = this.id ?: "",
        code = this.code ?: "",
        type = this.vehicleType,
        operatingArea = when {
            // The area is dropped only when both parts are missing; for example, id null with name
            // "North" gives OperatingArea(id = "", name = "North").
            this.operatingAreaId == null && this.operatingAreaName == null -> null
            else -> OperatingArea(id = this.operatingAreaId ?: "", name = this.operatingAreaName)
        }
    )
}

/**
 * Passes provider filter and paging values straight through, positionally.
 */
fun API.HistoricRentals.Request.convert() =
    HistoricRentals.Payload(this.providerIds, this.maxNumber, this.index)

// ---------------------- Call Rent-ActiveRentals -------------------------

fun API.ActiveRentals.Request.convert() =
    ActiveRentals.Payload(this.providerIds, this.maxNumber, this.index)

/**
 * Same as HistoricRentalsResponse2PublicApi, but for rentals still running.
 */
fun ActiveRentals2PublicApi(result: Result<ActiveRentals.Response>) : Result<API.ActiveRentals.Response> {
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // A null bookings list becomes empty, so having no active rentals is a success.
    val bookings = response.bookings ?: listOf()
    return Result.success(API.ActiveRentals.Response(bookings.map { it.convert() }))
}

// ---------------------- Call Rent-SateResponse -------------------------

fun API.State.Request.convert() = State.Payload(
    vehicleId = this.vehicleId,
    orderId = this.orderId,
    providerId = this.providerId,
    operatingAreaId = this.operatingArea?.id,
    operatingAreaName = this.operatingArea?.name,
)

/**
 * Reduces the state answer to its status and type.
 */
fun SateResponse2PublicApi(result: Result<State.Response>) : Result<API.State.Response> {
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    // state must be present on success; !! throws otherwise.
    val response = result.getOrThrow()
    val state = response.state!!
    return Result.success(API.State.Response(state.status, state.type))
}

// ---------------------- Call Rent-OpenResponse -------------------------

fun API.Open.Request.convert() = Open.Payload(
    vehicleId = this.vehicleId,
    orderId = this.orderId,
    providerId = this.providerId,
    operatingAreaId = this.operatingArea?.id,
    operatingAreaName = this.operatingArea?.name,
)

/**
 * Opening a vehicle answers with the booking, which is converted for the caller.
 */
fun OpenResponse2PublicApi(result: Result<Open.Response>) : Result<API.Open.Response> {
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // booking is required on success, or !! throws.
    val booking = response.booking!!
    return Result.success(API.Open.Response(booking.convert()))
}

// ---------------------- Call Rent-EndRent -------------------------

fun EndRentResponse2PublicApi(result: Result<EndRent.Response>) : Result<API.EndRent.Response> {
    // Ending a rental returns the final booking, converted with Booking.convert.
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // A missing booking makes !! throw instead of returning a failed Result.
    val booking = response.booking!!
    return Result.success(API.EndRent.Response(booking.convert()))
}

/**
 * The operating area is optional here; a null area sends both id and name as null.
 */
fun API.EndRent.Request.convert() = EndRent.Payload(
    providerId = this.providerId,
    orderId = this.orderId,
    operatingAreaId = this.operatingArea?.id,
    operatingAreaName = this.operatingArea?.name,
    externalRentalId = this.externalRentalId,
    location = this.location?.convert(),
)

// ---------------------- Call Rent-RentalProviders -------------------------

fun RentalProviders2PublicApi(result: Result<List<RentalProvider>>) : Result<List<Provider>> {
    // Shared by the public and user-specific provider lists; converts each provider in server
    // order.
    if (result.isFailure) {
        val e = result.exceptionOrNull() as ErrorException
        return Result.error(e.error)
    }

    val response = result.getOrThrow()
    // An empty server list gives an empty success list.
    return Result.success(response.map { it.convert() })
}

/**
 * Missing id or name become empty strings; customerType, active and capabilities pass through, the
 * last one converted.
 */
fun RentalProvider.convert() = Provider(
    this.rentalProviderId ?: "",
    this.rentalProviderName ?: "",
    this.customerType,
    this.active,
    this.capabilities.convert()
)

/**
 * Copies the register and unregister flags and converts each operating area's capabilities in
 * order.
 */
fun RentalProvider.Capabilities.convert() = Capabilities(
    register = this.register,
    unregister = this.unregister,
    operatingAreaCapabilities = this.operatingAreaCapabilities.map { it.convert() },
)

// Ordinals outside the known range map to "unknown"
fun RentalProvider.OperatingAreaCapabilities.convert() = OperatingAreaCapabilities(
    this.operatingAreaId,
    this.rent,
    EndRentCapability.entries.getOrElse(this.endRent) { EndRentCapability.unknown },
    PauseCapability.entries.getOrElse(this.pause) { PauseCapability.unknown },
    this.unpause,
    this.state,
    this.activeRentals,
    this.open,
    this.credit,
    this.updateReservation,
    this.reservation,
    this.reservationDuration,
    this.reservationVehicleMaxCount,
    this.cancelReservation,
    this.updateUidCard,
    this.locationTransfer,
    this.contact?.convert(),
    this.idVerification,
    this.endRidePhoto,
    this.vehicleType,
    this.pricingId,
)

/**
 * Positional copy of email, phone and termsOfCondition; it runs only when the server sent a
 * contact.
 */
fun RentalProvider.Contact.convert() = Contact(
    this.email,
    this.phone,
    this.termsOfCondition,
)

// ---------------------- The HTTP backend -------------------------

/**
 * Talks to the rental server at baseUrl: each call is a JSON request with the token as bearer,
 * its answer is read into the http types and converted by the functions above. A failed call, an
 * error status or an answer carrying an error becomes a failed Result holding an ErrorException.
 */
internal class HTTPBackend(private val baseUrl: String, clientContext: Context) : Backend {
    // Shared logger for every call, used for the debug line before each request and the error line
    // in failure.
    private val logger = Logging.logger("RentalManager")

    // One CIO client per backend instance, reused by every call.
    private val client = HttpClient(CIO) {
        // With expectSuccess, Ktor throws ResponseException for non-2xx statuses, so error
        // statuses arrive in onFailure and errorOf.
        expectSuccess = true
        // Bodies are read and written with the app-wide json instance, so its settings apply to
        // every payload and answer.
        install(ContentNegotiation) { json(json) }
        // Adds the headers built by UserAgentHeaders from clientContext to every request.
        defaultRequest { headers(UserAgentHeaders(clientContext, this)) }
    }

    // Shape of an error body on a non-2xx answer; the null default lets a body without an error
    // field still decode.
    @Serializable
    private class ErrorBody(val error: net.belteria.rentalmanager.http.Error? = null)

    // Inline and reified so body<R>() knows the target type. A decoded answer that is a
    // BaseResponse with a non-null error is turned into a failure even though the HTTP status was
    // a success.
    private suspend inline fun <reified R> call(endpoint: String, crossinline block: HttpRequestBuilder.() -> Unit): Result<R> {
        /**
         * Logs the endpoint before the request, so even calls that fail are traced.
         */
        logger.debug(LogMessage(endpoint))
        /**
         * The endpoint is appended directly to baseUrl, so it must start with the path separator,
         * as the companion constants do.
         */
        return runCatching { client.request(baseUrl + endpoint) { block() }.body<R>() }.fold(
            onSuccess = { response ->
                val error = (response as? BaseResponse)?.error
                if (error != null) failure(endpoint, Error(error.messageID, error.message)) else Result.success(response)
            },
            onFailure = {
                if (it is CancellationException) throw it
                failure(endpoint, errorOf(it))
            }
        )
    }

    // Adds the parts every POST shares; payload type P is reified so setBody can give
    // ContentNegotiation the real type for choosing a serializer.
    private suspend inline fun <reified P, reified R> post(endpoint: String, token: String, payload: P): Result<R> =
        call(endpoint) {
            method = HttpMethod.Post
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(payload)
        }

    // Single place that builds failed Results, logging endpoint, code and message first, so every
    // failure is logged once.
    private fun <R> failure(endpoint: String, error: Error): Result<R> {
        logger.error { "$endpoint: ${error.code} ${error.message}" }
        return Result.error(error)
    }

    // Suspends because reading the error body is a suspend call. 401 becomes Error.unauthorized.
    // Other statuses use the server's error body if it decodes and has an error, else status code
    // and description, for example 503 with "Service Unavailable".
    private suspend fun errorOf(e: Throwable): Error = when (e) {
        is ResponseException -> when (e.response.status) {
            HttpStatusCode.Unauthorized -> Error.unauthorized
            else -> runCatching { json.decodeFromString<ErrorBody>(e.response.bodyAsText()).error }
                .onFailure { if (it is CancellationException) throw it }.getOrNull()
                ?.let { Error(it.messageID, it.message) }
                ?: Error(e.response.status.value, e.response.status.description)
        }
        is IOException -> Error(Error.noConnection, e.message ?: "no connection")
        else -> Error(Error.invalidResponse, e.message ?: e.toString())
    }

    // post<_, Unit> fixes the answer type to Unit while letting the payload type be inferred,
    // since RegisterResponse2PublicApi takes Result<Any> and gives nothing to infer R from.
    override suspend fun register(data: API.Register.Request) =
        RegisterResponse2PublicApi(post<_, Unit>(Register.endpoint, data.token, data.convert()))

    // Same explicit Unit answer type as register, for the same reason.
    override suspend fun unregister(data: API.Unregister.Request) =
        UnregisterResponse2PublicApi(post<_, Unit>(Unregister.endpoint, data.token, data.convert()))

    // Has no response converter; R is inferred as Unit from the declared return type, and call's
    // Result is returned as is.
    override suspend fun updateUid(data: API.UpdateUid.Request): Result<Unit> =
        post(UpdateUid.endpoint, data.token, data.convert())

    // Each of these overrides follows the same pattern: convert the request, post it to the type's
    // endpoint with the token, then map the answer.
    override suspend fun rent(data: API.Rent.Request) =
        RentResponse2PublicApi(post(Rent.endpoint, data.token, data.convert()))

    override suspend fun createRentalOrder(data: API.CreateRentalOrder.Request) =
        CreateOrderResponse2PublicApi(post(CreateRentalOrder.endpoint, data.token, data.convert()))

    override suspend fun pauseRental(data: API.PauseRent.Request) =
        PauseRentResponse2PublicApi(post(PauseRent.endpoint, data.token, data.convert()))

    override suspend fun unpauseRental(data: API.UnpauseRent.Request) =
        UnpauseRentResponse2PublicApi(post(UnpauseRent.endpoint, data.token, data.convert()))

    override suspend fun detailedRentalOrder(data: API.DetailedRentalOrder.Request) =
        DetailedRentalOrderResponse2PublicApi(post(DetailedRentalOrder.endpoint, data.token, data.convert()))

    override suspend fun detailedReservation(data: API.DetailedReservation.Request) =
        DetailedReservationResponse2PublicApi(post(DetailedReservation.endpoint, data.token, data.convert()))

    override suspend fun historicRentals(data: API.HistoricRentals.Request) =
        HistoricRentalsResponse2PublicApi(post(HistoricRentals.endpoint, data.token, data.convert()))

    override suspend fun activeRentals(data: API.ActiveRentals.Request) =
        ActiveRentals2PublicApi(post(ActiveRentals.endpoint, data.token, data.convert()))

    override suspend fun state(data: API.State.Request) =
        SateResponse2PublicApi(post(State.endpoint, data.token, data.convert()))

    override suspend fun open(data: API.Open.Request) =
        OpenResponse2PublicApi(post(Open.endpoint, data.token, data.convert()))

    override suspend fun endRent(data: API.EndRent.Request) =
        EndRentResponse2PublicApi(post(EndRent.endpoint, data.token, data.convert()))

    // call without post leaves Ktor's default GET method and sends no body, only the bearer token.
    override suspend fun userRentalProviders(token: String) =
        RentalProviders2PublicApi(call(USER_RENTAL_PROVIDERS) { bearerAuth(token) })

    // Asked without a token: the list is the same for every user.
    override suspend fun rentalProviders() = RentalProviders2PublicApi(call(RENTAL_PROVIDERS) {})

    // The reservation, credit, photo and invoice calls use the private convert overloads, chosen
    // by the request's type, instead of extension converters.
    override suspend fun createReservation(data: API.CreateReservation.Request) =
        CreateReservationResponse2PublicApi(post(CreateReservation.endpoint, data.token, convert(data)))

    override suspend fun cancelReservation(data: API.CancelReservation.Request) =
        CancelReservationResponse2PublicApi(post(CancelReservation.endpoint, data.token, convert(data)))

    override suspend fun activeReservations(data: API.ActiveReservations.Request) =
        ActiveReservationsResponse2PublicApi(post(ActiveReservations.endpoint, data.token, convert(data)))

    override suspend fun currentCredit(data: API.CurrentCredit.Request) =
        CreditResponse2PublicApi(post(Credit.endpoint, data.token, convert(data)))

    override suspend fun uploadPhoto(data: API.UploadPhoto.Request) =
        UploadPhotoResponse2PublicApi(post(UploadPhoto.endpoint, data.token, convert(data)))

    override suspend fun requestInvoice(data: API.Invoice.Request) =
        InvoiceResponse2PublicApi(post(Invoice.endpoint, data.token, convert(data)))

    // Paths of the two provider lists, which have no http type carrying their own endpoint.
    private companion object {
        const val RENTAL_PROVIDERS = "/Rental/RentalProviders"
        const val USER_RENTAL_PROVIDERS = "/Rental/UserRentalProviders"
    }
}
