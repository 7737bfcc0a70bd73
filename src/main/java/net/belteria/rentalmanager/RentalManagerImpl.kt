/*
 * Wraps a Backend so that each rental, reservation, provider and UID card call is sent with the
 * current token and its Kotlin Result is turned into a RentalManager.Result. Almost every wrapper
 * takes the same path: attach the token with withToken, call the backend, and on failure cast the
 * exception to ErrorException and return its error, otherwise unwrap the value. The token property
 * is shared state read at the moment of each call, so it has to hold the right value before any
 * call that sends it. A UID card value is kept locally through UidStorage, using the token and
 * context. setUid pushes that value to every user provider whose operating areas allow UID card
 * updates, and register pushes an already stored value to the provider just registered with.
 */
package net.belteria.rentalmanager

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.rentalmanager.api.API
import net.belteria.rentalmanager.api.Backend
import net.belteria.rentalmanager.data.Provider
import net.belteria.rentalmanager.util.UidStorage

/**
 * The context is only used here as the second argument to UidStorage reads and writes, together
 * with the current token.
 */
internal class RentalManagerImpl(
    private val backend: Backend,
    internal val context: Context
) : RentalManager {
    /**
     * Read fresh by every method rather than captured, so changing it affects all later backend
     * calls and UidStorage lookups.
     */
    override var token: String = ""

    // The public Result is built through its companion, so success values keep their serializer.
    private inline fun <reified T> Result(value: T) = RentalManager.Result.success(value)
    /**
     * The type argument must be given at each call site because an error carries no value from
     * which T could be inferred.
     */
    private fun <T> Result(error: Error) = RentalManager.Result.error<T>(error)

    /**
     * Answered from Logging alone, with no backend call and no token.
     */
    override fun logfiles(): List<String> = Logging.getLogFilePaths()

    override suspend fun register(data: API.Register.Request): RentalManager.Result<Unit> {
        // The registration request itself is sent first, and its outcome becomes the value this
        // method returns.
        val backendResult = backend.register(data.withToken(token))
        // A failure maps to the ErrorException's error, and a success unwraps the backend value
        // through the reified overload.
        val result = backendResult.exceptionOrNull()?.let {
            Result<Unit>(error = (it as ErrorException).error)
        } ?: Result(value = backendResult.getOrThrow())
            // A stored UID card is pushed to the provider when one of its operating areas supports UID card updates
            val id = UidStorage.getUid(token, context)
            if (id != null) {
                // Fetches the user's providers again after registering, then looks up the provider
                // with the requested id. If the fetch failed or that provider is absent, the
                // safe-call chain gives null, and comparing with true turns that into false. For
                // example, a provider with two operating areas where only one has updateUidCard
                // set gives true.
                val needsUidUpdate = userRentalProviders().value
                    ?.find { provider -> provider.id == data.providerId }
                        ?.capabilities
                            ?.operatingAreaCapabilities
                                ?.any { it.updateUidCard } == true
                if(needsUidUpdate) {
                    val updateResult = backend.updateUid(API.UpdateUid.Request(data.providerId, id).withToken(token))
                    updateResult.exceptionOrNull()?.let {
                        Result<Unit>(error = (it as ErrorException).error)
                    } ?: Result(value = updateResult.getOrThrow())
                }
            }
            return result
    }

    override suspend fun unregister(data: API.Unregister.Request): RentalManager.Result<Unit> {
        // A plain token-attaching wrapper, with no local UID state touched.
        val result = backend.unregister(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<Unit>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun setUid(uid: String): RentalManager.Result<Unit> {
        // The provider list is needed to know where to push the UID. If fetching it fails, that
        // error is returned at once and nothing is sent or stored.
        val userProvidersResult = userRentalProviders()
        if (userProvidersResult.isError) return Result<Unit>(error = userProvidersResult.error!!)

        return coroutineScope {
            // A null provider list counts as empty. When no provider qualifies, awaitAll gets an
            // empty list, so the UID is stored without any backend call.
            val updatedForProvidersResult = (userProvidersResult.value ?: emptyList()).filter { provider ->
                provider.capabilities
                    ?.operatingAreaCapabilities
                    ?.any { it.updateUidCard } == true
            }.map { provider ->
                async {
                    backend.updateUid(API.UpdateUid.Request(provider.id, uid).withToken(token))
                }
            }.awaitAll()

            // Results keep provider order, so when several updates fail, the error reported is the
            // one from the earliest failing provider in the list.
            val error = updatedForProvidersResult.firstOrNull { it.isFailure }
            if (error == null) {
                // Storage happens only after every update has succeeded, so the stored UID never
                // reflects a push that failed.
                UidStorage.setUid(uid, token, context)
                return@coroutineScope Result(value = Unit)
            } else {
                return@coroutineScope Result<Unit>(error = (error.exceptionOrNull() as ErrorException).error)
            }
        }
    }

    override suspend fun getUid(): RentalManager.Result<String> {
        val uid = UidStorage.getUid(token, context)
        // Answered from local storage only, without contacting the backend. A missing value
        // becomes Error.uidCardNotSet.
        return if (uid == null) Result<String>(error = Error.uidCardNotSet) else Result(value = uid)
    }

    override suspend fun createRentalOrder(data: API.CreateRentalOrder.Request): RentalManager.Result<API.CreateRentalOrder.Response> {
        // This one and the wrappers below are identical in shape: the request is copied with the
        // token, and the backend result is mapped to success or to the ErrorException's error.
        val result = backend.createRentalOrder(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.CreateRentalOrder.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun rent(data: API.Rent.Request): RentalManager.Result<API.Rent.Response> {
        // Like the other wrappers, no state is kept between calls, so rent depends on the request
        // contents and the current token alone.
        val result = backend.rent(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.Rent.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun pauseRental(data: API.PauseRent.Request): RentalManager.Result<API.PauseRent.Response> {
        val result = backend.pauseRental(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.PauseRent.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun unpauseRental(data: API.UnpauseRent.Request): RentalManager.Result<API.UnpauseRent.Response> {
        val result = backend.unpauseRental(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.UnpauseRent.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun historicRentals(data: API.HistoricRentals.Request): RentalManager.Result<API.HistoricRentals.Response> {
        val result = backend.historicRentals(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.HistoricRentals.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun activeRentals(data: API.ActiveRentals.Request): RentalManager.Result<API.ActiveRentals.Response> {
        val result = backend.activeRentals(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.ActiveRentals.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun detailedRentalOrder(data: API.DetailedRentalOrder.Request): RentalManager.Result<API.DetailedRentalOrder.Response> {
        val result = backend.detailedRentalOrder(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.DetailedRentalOrder.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun detailedReservation(data: API.DetailedReservation.Request): RentalManager.Result<API.DetailedReservation.Response> {
        val result = backend.detailedReservation(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.DetailedReservation.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun state(data: API.State.Request): RentalManager.Result<API.State.Response> {
        val result = backend.state(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.State.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun open(data: API.Open.Request): RentalManager.Result<API.Open.Response> {
        val result = backend.open(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.Open.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun endRent(data: API.EndRent.Request): RentalManager.Result<API.EndRent.Response> {
        val result = backend.endRent(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.EndRent.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun userRentalProviders(): RentalManager.Result<List<Provider>> {
        // Unlike the request-based wrappers, the token is passed as a plain argument, because this
        // call has no request object. register and setUid both depend on this list.
        val result = backend.userRentalProviders(token)
        return result.exceptionOrNull()?.let {
            Result<List<Provider>>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun rentalProviders(): RentalManager.Result<List<Provider>> {
        // The only backend call here sent without any token.
        val result = backend.rentalProviders()
        return result.exceptionOrNull()?.let {
            Result<List<Provider>>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun createReservation(data: API.CreateReservation.Request): RentalManager.Result<API.CreateReservation.Response> {
        val result = backend.createReservation(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.CreateReservation.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun cancelReservation(data: API.CancelReservation.Request): RentalManager.Result<API.CancelReservation.Response> {
        val result = backend.cancelReservation(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.CancelReservation.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun activeReservations(data: API.ActiveReservations.Request): RentalManager.Result<API.ActiveReservations.Response> {
        val result = backend.activeReservations(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.ActiveReservations.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun currentCredit(data: API.CurrentCredit.Request): RentalManager.Result<API.CurrentCredit.Response> {
        val result = backend.currentCredit(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.CurrentCredit.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun uploadPhoto(data: API.UploadPhoto.Request): RentalManager.Result<API.UploadPhoto.Response> {
        // The photo payload travels inside the request, and only the token is added here before
        // sending.
        val result = backend.uploadPhoto(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.UploadPhoto.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }

    override suspend fun requestInvoice(data: API.Invoice.Request): RentalManager.Result<API.Invoice.Response> {
        // This is the final wrapper and follows the same mapping, so a failure that is not an
        // ErrorException breaks the cast here exactly as it would in the others.
        val result = backend.requestInvoice(data.withToken(token))
        return result.exceptionOrNull()?.let {
            Result<API.Invoice.Response>(error = (it as ErrorException).error)
        } ?: Result(value = result.getOrThrow())
    }
}
