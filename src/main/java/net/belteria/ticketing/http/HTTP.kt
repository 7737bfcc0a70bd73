package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.efa.MunicipalityRequest
import net.belteria.ticketing.http.model.efa.MunicipalityStopsRequest
import net.belteria.ticketing.http.model.efa.ProductInstanceRequest

object HTTP {

    // Suspend requests to the EFA service; failures are logged and turned into ticketing errors.
    object EfaModule {

        suspend fun requestMunicipalities(url: String): Result<MunicipalityRequest.Response> =
            try {
                val result = httpClient.request(url) {
                    method = HttpMethod.Get
                }.body<MunicipalityRequest.Response>()

                // A body that decodes but carries an error object becomes a failure with that
                // messageID and message; responses that do not implement IResponse, or have no
                // error, are returned as success.
                if (result is IResponse) result.error?.let { Result.error(TicketingError(it.messageID, it.message)) }
                    ?: Result.success(result)
                else Result.success(result)

            } catch (t: Throwable) {
                // Request and body decoding failures both end up here, so callers get a Result and
                // never an exception.
                belteriaLogger.error(t) { "Request failed" }
                Result.error(TicketingError.fromThrowable(t))
            }

        /**
         * Same flow as requestMunicipalities, decoding into the stops response.
         */
        suspend fun requestMunicipalityStops(url: String): Result<MunicipalityStopsRequest.Response> =
            try {
                val result = httpClient.request(url) {
                    method = HttpMethod.Get
                }.body<MunicipalityStopsRequest.Response>()

                if (result is IResponse) result.error?.let { Result.error(TicketingError(it.messageID, it.message)) }
                    ?: Result.success(result)
                else Result.success(result)

            } catch (t: Throwable) {
                belteriaLogger.error(t) { "Request failed" }
                Result.error(TicketingError.fromThrowable(t))
            }

        /**
         * Same flow as requestMunicipalities, decoding into the product instance response.
         */
        suspend fun requestProductInstance(url: String): Result<ProductInstanceRequest.Response> =
            try {
                val result = httpClient.request(url) {
                    method = HttpMethod.Get
                }.body<ProductInstanceRequest.Response>()

                if (result is IResponse) result.error?.let { Result.error(TicketingError(it.messageID, it.message)) }
                    ?: Result.success(result)
                else Result.success(result)

            } catch (t: Throwable) {
                belteriaLogger.error(t) { "Request failed" }
                Result.error(TicketingError.fromThrowable(t))
            }
    }

}
