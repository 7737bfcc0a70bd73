/*
 * Declares the suspend operations the rental manager runs against its service, each returning its
 * outcome as a Result, and builds the concrete backend from configuration. The companion assembles
 * layers of wrappers around one base backend. A mock or an HTTP client sits at the core, an
 * optional caching layer sits above it, and an authorization check sits on top. Callers hold only
 * the returned Backend, so every call enters the outermost layer and travels inward.
 */
package net.belteria.rentalmanager.api

import net.belteria.common.util.Context
import net.belteria.rentalmanager.RentalManager
import net.belteria.rentalmanager.backend.CachedBackend
import net.belteria.rentalmanager.backend.CheckAuthorizationMiddleware
import net.belteria.rentalmanager.backend.HTTPBackend
import net.belteria.rentalmanager.backend.MockBackend
import net.belteria.rentalmanager.data.Provider

/**
 * Most operations take one request object from API and yield its matching response; register,
 * unregister and updateUid yield only success or failure.
 */
internal interface Backend {
    suspend fun register(data: API.Register.Request): Result<Unit>

    suspend fun unregister(data: API.Unregister.Request): Result<Unit>

    suspend fun updateUid(data: API.UpdateUid.Request): Result<Unit>

    suspend fun rent(data: API.Rent.Request): Result<API.Rent.Response>

    suspend fun createRentalOrder(data: API.CreateRentalOrder.Request): Result<API.CreateRentalOrder.Response>

    suspend fun pauseRental(data: API.PauseRent.Request): Result<API.PauseRent.Response>

    suspend fun unpauseRental(data: API.UnpauseRent.Request): Result<API.UnpauseRent.Response>

    suspend fun detailedRentalOrder(data: API.DetailedRentalOrder.Request): Result<API.DetailedRentalOrder.Response>

    suspend fun detailedReservation(data: API.DetailedReservation.Request): Result<API.DetailedReservation.Response>

    suspend fun historicRentals(data: API.HistoricRentals.Request): Result<API.HistoricRentals.Response>

    suspend fun activeRentals(data: API.ActiveRentals.Request): Result<API.ActiveRentals.Response>

    suspend fun state(data: API.State.Request): Result<API.State.Response>

    suspend fun open(data: API.Open.Request): Result<API.Open.Response>

    suspend fun endRent(data: API.EndRent.Request): Result<API.EndRent.Response>

    /**
     * Takes the token directly rather than a request object; rentalProviders below it takes no
     * input at all.
     */
    suspend fun userRentalProviders(token: String): Result<List<Provider>>

    suspend fun rentalProviders(): Result<List<Provider>>

    suspend fun createReservation(data: API.CreateReservation.Request): Result<API.CreateReservation.Response>

    suspend fun cancelReservation(data: API.CancelReservation.Request): Result<API.CancelReservation.Response>

    suspend fun activeReservations(data: API.ActiveReservations.Request): Result<API.ActiveReservations.Response>

    suspend fun currentCredit(data: API.CurrentCredit.Request): Result<API.CurrentCredit.Response>

    suspend fun uploadPhoto(data: API.UploadPhoto.Request): Result<API.UploadPhoto.Response>

    suspend fun requestInvoice(data: API.Invoice.Request): Result<API.Invoice.Response>

    companion object {
        internal fun createFromConfiguration(
            configuration: RentalManager.Configuration,
            context: Context,
        ): Backend {
            // With useMockBackend set, baseUrl and context go unused.
            val baseBackend = when {
                configuration.useMockBackend -> MockBackend()
                else -> HTTPBackend(baseUrl = configuration.baseUrl, clientContext = context)
            }
            val backendWithCaching = when {
                configuration.enableCaching -> CachedBackend(baseBackend)
                else -> baseBackend
            }
            // This layer is added whatever the flags say, so the authorization check always wraps
            // the others; with caching enabled it runs ahead of CachedBackend on every call.
            val backendWithAuthCheck = CheckAuthorizationMiddleware(backendWithCaching)
            return backendWithAuthCheck
        }
    }
}
