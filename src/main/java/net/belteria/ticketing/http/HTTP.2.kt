package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.efa.StopTariffRequest
import net.belteria.ticketing.http.model.efa.StopZoneRequest
import net.belteria.ticketing.http.model.efa.TariffAreaRequest
import net.belteria.ticketing.http.model.efa.TariffScopeRequest

object HTTP {

    internal object EfaModule {

        /**
         * Fetches the URL as given and decodes the body. Any failure, whether network, decoding or
         * an error object sent by the service, is returned as a failed Result instead of being
         * thrown.
         */
        suspend fun requestStopTariff(
            url: String
        ): Result<StopTariffRequest.Response> {
            return try {
                val response = httpClient.prepareGet {
                    url(url)
                }.execute().body<StopTariffRequest.Response>()

                // Only responses implementing IResponse are checked for an embedded error. A
                // payload that carries an error is reported as a failure even when the HTTP
                // exchange itself succeeded.
                if (response is IResponse) {
                    response.error?.let {
                        // The service's messageID and message are passed through unchanged.
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: Result.success(response)
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                // The log text is identical in all four requests, so only the stack trace shows
                // which call failed.
                belteriaLogger.error(e) { "handleResponse" }
                Result.error(TicketingError.fromThrowable(e))
            }
        }

        /**
         * Same contract as requestStopTariff, decoding StopZoneRequest.Response.
         */
        suspend fun requestStopZone(
            url: String
        ): Result<StopZoneRequest.Response> {
            return try {
                val response = httpClient.prepareGet {
                    url(url)
                }.execute().body<StopZoneRequest.Response>()

                if (response is IResponse) {
                    response.error?.let {
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: Result.success(response)
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "handleResponse" }
                Result.error(TicketingError.fromThrowable(e))
            }
        }

        /**
         * Same contract as requestStopTariff, decoding TariffAreaRequest.Response.
         */
        suspend fun requestTariffArea(
            url: String
        ): Result<TariffAreaRequest.Response> {
            return try {
                val response = httpClient.prepareGet {
                    url(url)
                }.execute().body<TariffAreaRequest.Response>()

                if (response is IResponse) {
                    response.error?.let {
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: Result.success(response)
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "handleResponse" }
                Result.error(TicketingError.fromThrowable(e))
            }
        }

        /**
         * Same contract as requestStopTariff, decoding TariffScopeRequest.Response.
         */
        suspend fun requestTariffScope(
            url: String
        ): Result<TariffScopeRequest.Response> {
            return try {
                val response = httpClient.prepareGet {
                    url(url)
                }.execute().body<TariffScopeRequest.Response>()

                if (response is IResponse) {
                    response.error?.let {
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: Result.success(response)
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "handleResponse" }
                Result.error(TicketingError.fromThrowable(e))
            }
        }

    }

}
