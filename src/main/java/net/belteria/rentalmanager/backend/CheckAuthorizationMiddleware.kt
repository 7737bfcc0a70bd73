/*
 * Sits in front of another Backend and gates every request on the presence of a caller token. Each
 * override reads the token from its request object, or from the bare token parameter, and on a
 * null or blank value writes an error line and returns Result.error(Error.unauthorized) without
 * touching the wrapped backend. Otherwise it forwards the same arguments and hands back the
 * wrapped backend's Result unchanged. The only state is the wrapped backend and a logger, so calls
 * do not depend on each other or on their order.
 */
package net.belteria.rentalmanager.backend

import net.belteria.common.logger.Logging
import net.belteria.rentalmanager.Error
import net.belteria.rentalmanager.api.API
import net.belteria.rentalmanager.api.Backend
import net.belteria.rentalmanager.data.Provider
import net.belteria.rentalmanager.error

/**
 * Rejects calls whose token is missing or blank before delegating them to the wrapped backend.
 */
internal class CheckAuthorizationMiddleware(private val backend: Backend) : Backend {
    /**
     * One logger, named "RentalManager", serves every rejection, and each message starts with the
     * method name so a log line shows which call was refused.
     */
    private val logger = Logging.logger("RentalManager")

    /**
     * The same gate in generic form: a null, empty or whitespace-only token gives the unauthorized
     * result and fnName goes into the log line, otherwise block runs on data and its Result is
     * returned as is.
     */
    private suspend inline fun <D, R> checkAndRun(token: String?, data: D, fnName: String, block: suspend (D) -> Result<R>): Result<R> =
        when {
            // isNullOrBlank counts null, "" and whitespace-only strings such as "   " as missing.
            // Only presence is tested, so any non-blank value such as "x" passes this class; its
            // content is never compared with anything here.
            token.isNullOrBlank() -> {
                logger.error { "$fnName: unauthorized, token is missing" }
                // The failure travels inside the Result rather than as an exception, so callers
                // handle a refused call the same way as any other failed call.
                Result.error(Error.unauthorized)
            }
            else -> block(data)
        }

    /**
     * Trace: a request whose token is "" logs "register: unauthorized, token is missing" and
     * returns the error at once. A token "t1" reaches backend.register(data), whose Result comes
     * back untouched.
     */
    override suspend fun register(data: API.Register.Request): Result<Unit> =
        when {
            // Every request-object method below repeats this check on data.token before anything
            // else, so an unauthorized call never reaches the wrapped backend.
            data.token.isNullOrBlank() -> {
                logger.error { "register: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.register(data)
        }

    override suspend fun unregister(data: API.Unregister.Request): Result<Unit> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "unregister: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.unregister(data)
        }

    override suspend fun updateUid(data: API.UpdateUid.Request): Result<Unit> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "updateUid: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.updateUid(data)
        }

    /**
     * The response type is passed through generically. On rejection no Rent.Response is built; the
     * caller gets only the error Result.
     */
    override suspend fun rent(data: API.Rent.Request): Result<API.Rent.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "rent: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.rent(data)
        }

    override suspend fun createRentalOrder(data: API.CreateRentalOrder.Request): Result<API.CreateRentalOrder.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "createRentalOrder: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.createRentalOrder(data)
        }

    /**
     * Pausing and unpausing are gated separately, so each request needs its own non-blank token; a
     * token passed to an earlier call is not remembered.
     */
    override suspend fun pauseRental(data: API.PauseRent.Request): Result<API.PauseRent.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "pauseRental: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.pauseRental(data)
        }

    override suspend fun unpauseRental(data: API.UnpauseRent.Request): Result<API.UnpauseRent.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "unpauseRental: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.unpauseRental(data)
        }

    override suspend fun detailedRentalOrder(data: API.DetailedRentalOrder.Request): Result<API.DetailedRentalOrder.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "detailedRentalOrder: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.detailedRentalOrder(data)
        }

    override suspend fun historicRentals(data: API.HistoricRentals.Request): Result<API.HistoricRentals.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "historicRentals: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.historicRentals(data)
        }

    override suspend fun activeRentals(data: API.ActiveRentals.Request): Result<API.ActiveRentals.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "activeRentals: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.activeRentals(data)
        }

    override suspend fun state(data: API.State.Request): Result<API.State.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "state: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.state(data)
        }

    override suspend fun open(data: API.Open.Request): Result<API.Open.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "open: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.open(data)
        }

    override suspend fun endRent(data: API.EndRent.Request): Result<API.EndRent.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "endRent: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.endRent(data)
        }

    /**
     * Here the token arrives as a plain String rather than inside a request object, but the same
     * blank rule applies and the same string is forwarded.
     */
    override suspend fun userRentalProviders(token: String): Result<List<Provider>> =
        when {
            token.isNullOrBlank() -> {
                logger.error { "userRentalProviders: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.userRentalProviders(token)
        }

    /**
     * This is the one method here with no token check. It is forwarded directly, so the provider
     * list is reachable without any token.
     */
    override suspend fun rentalProviders(): Result<List<Provider>> =
        backend.rentalProviders()

    /**
     * Reservation calls follow the same gate, so creating, cancelling and listing reservations all
     * fail with the unauthorized error on a blank token.
     */
    override suspend fun createReservation(data: API.CreateReservation.Request): Result<API.CreateReservation.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "createReservation: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.createReservation(data)
        }

    override suspend fun cancelReservation(data: API.CancelReservation.Request): Result<API.CancelReservation.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "cancelReservation: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.cancelReservation(data)
        }

    override suspend fun activeReservations(data: API.ActiveReservations.Request): Result<API.ActiveReservations.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "activeReservations: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.activeReservations(data)
        }

    override suspend fun detailedReservation(data: API.DetailedReservation.Request): Result<API.DetailedReservation.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "detailedReservation: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.detailedReservation(data)
        }

    override suspend fun currentCredit(data: API.CurrentCredit.Request): Result<API.CurrentCredit.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "currentCredit: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.currentCredit(data)
        }

    /**
     * The request, including any photo data it carries, is forwarded as the same object. A blank
     * token stops it before the wrapped backend sees it.
     */
    override suspend fun uploadPhoto(data: API.UploadPhoto.Request): Result<API.UploadPhoto.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "uploadPhoto: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.uploadPhoto(data)
        }

    /**
     * Invoice requests end the list of gated calls. Only an unauthorized error comes from this
     * class; any other failure in the Result comes from the wrapped backend.
     */
    override suspend fun requestInvoice(data: API.Invoice.Request): Result<API.Invoice.Response> =
        when {
            data.token.isNullOrBlank() -> {
                logger.error { "requestInvoice: unauthorized, token is missing" }
                Result.error(Error.unauthorized)
            }
            else -> backend.requestInvoice(data)
        }
}
