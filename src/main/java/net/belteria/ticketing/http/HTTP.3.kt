package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import net.belteria.efa.http.response.RelationsForOrigDestResponse
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.efa.TicketDetailsRequest
import net.belteria.ticketing.http.model.efa.TicketProductRequest
import net.belteria.ticketing.http.model.efa.TicketTypeRequest

object HTTP {

    /**
     * Each request below issues a GET to the given url and turns both thrown exceptions and error
     * bodies into a failed Result, so callers never receive an exception from these functions.
     */
    object EfaModule {

        suspend fun requestTicketDetails(
            url: String
        ): Result<TicketDetailsRequest.Response> {
            return try {

                val response = httpClient.request {
                    url(url)

                    // No body or extra query parameters are added, so the url must already carry
                    // everything the request needs.
                    method = HttpMethod.Get

                }.body<TicketDetailsRequest.Response>()


                // A response that carries an error is turned into a failed result
                val error = if (response is IResponse) response.error else null
                // Only the error's messageID and message reach the caller; the rest of the
                // response is discarded.
                if(error != null) {
                    Result.error(
                        TicketingError(
                            error.messageID,
                            error.message
                        )
                    )
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                // This catches every throwable, including a body that cannot be parsed into the
                // expected response type, and logs it before it becomes a failed result.
                belteriaLogger.error(e) { "HTTP request failed" }
                Result.error(
                    TicketingError.fromThrowable(e)
                )
            }
        }

        suspend fun requestTicketProduct(
            url: String
        ): Result<TicketProductRequest.Response> {
            return try {
                val response = httpClient.request {
                    url(url)
                    method = HttpMethod.Get
                }.body<TicketProductRequest.Response>()

                // A response type that does not implement IResponse has no error to check, so any
                // body that parses counts as success.
                val error = if (response is IResponse) response.error else null
                if(error != null) {
                    Result.error(
                        TicketingError(
                            error.messageID,
                            error.message
                        )
                    )
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "HTTP request failed" }
                Result.error(
                    TicketingError.fromThrowable(e)
                )
            }
        }

        suspend fun requestTicketType(
            url: String
        ): Result<TicketTypeRequest.Response> {
            return try {
                val response = httpClient.request {
                    url(url)
                    method = HttpMethod.Get
                }.body<TicketTypeRequest.Response>()

                val error = if (response is IResponse) response.error else null
                if(error != null) {
                    Result.error(
                        TicketingError(
                            error.messageID,
                            error.message
                        )
                    )
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "HTTP request failed" }
                Result.error(
                    TicketingError.fromThrowable(e)
                )
            }
        }

        /**
         * This follows the same flow, but the response type comes from the efa http package rather
         * than the ticketing request models.
         */
        suspend fun requestRelationOrigDest(
            url: String
        ): Result<RelationsForOrigDestResponse> {
            return try {
                val response = httpClient.request {
                    url(url)
                    method = HttpMethod.Get
                }.body<RelationsForOrigDestResponse>()

                val error = if (response is IResponse) response.error else null
                if(error != null) {
                    Result.error(
                        TicketingError(
                            error.messageID,
                            error.message
                        )
                    )
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "HTTP request failed" }
                Result.error(
                    TicketingError.fromThrowable(e)
                )
            }
        }

    }
}
