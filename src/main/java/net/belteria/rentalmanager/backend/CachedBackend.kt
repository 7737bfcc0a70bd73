package net.belteria.rentalmanager.backend

import net.belteria.rentalmanager.api.API
import net.belteria.rentalmanager.api.Backend
import net.belteria.rentalmanager.data.Provider

/**
 * Keeps the last successful provider lists and active rentals, so repeated calls are answered
 * without the server. A request with forceReload fetches the active rentals again; registering and
 * unregistering drop the user's provider list, and every call that changes a rental drops the
 * active rentals.
 */
internal class CachedBackend(private val backend: Backend) : Backend by backend {
    private var rentalProviders: List<Provider>? = null
    private val userRentalProviders = mutableMapOf<String, List<Provider>>()
    private val activeRentals = mutableMapOf<Pair<String, API.ActiveRentals.Request>, API.ActiveRentals.Response>()

    override suspend fun rentalProviders(): Result<List<Provider>> =
        rentalProviders?.let { Result.success(it) }
            ?: backend.rentalProviders().onSuccess { rentalProviders = it }

    override suspend fun userRentalProviders(token: String): Result<List<Provider>> =
        userRentalProviders[token]?.let { Result.success(it) }
            ?: backend.userRentalProviders(token).onSuccess { userRentalProviders[token] = it }

    override suspend fun activeRentals(data: API.ActiveRentals.Request): Result<API.ActiveRentals.Response> {
        // Requests that differ only in forceReload share one entry.
        val key = data.token to data.copy(forceReload = false)
        if (!data.forceReload) activeRentals[key]?.let { return Result.success(it) }
        return backend.activeRentals(data).onSuccess { activeRentals[key] = it }
    }

    override suspend fun register(data: API.Register.Request): Result<Unit> =
        backend.register(data).also { userRentalProviders.remove(data.token) }

    override suspend fun unregister(data: API.Unregister.Request): Result<Unit> =
        backend.unregister(data).also { userRentalProviders.remove(data.token) }

    override suspend fun rent(data: API.Rent.Request): Result<API.Rent.Response> =
        backend.rent(data).also { activeRentals.clear() }

    override suspend fun open(data: API.Open.Request): Result<API.Open.Response> =
        backend.open(data).also { activeRentals.clear() }

    override suspend fun pauseRental(data: API.PauseRent.Request): Result<API.PauseRent.Response> =
        backend.pauseRental(data).also { activeRentals.clear() }

    override suspend fun unpauseRental(data: API.UnpauseRent.Request): Result<API.UnpauseRent.Response> =
        backend.unpauseRental(data).also { activeRentals.clear() }

    override suspend fun endRent(data: API.EndRent.Request): Result<API.EndRent.Response> =
        backend.endRent(data).also { activeRentals.clear() }
}
