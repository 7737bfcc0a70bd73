package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.error.ErrorException
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.shop.ConfirmGuestOrderRequest
import net.belteria.ticketing.http.model.shop.CreateOrderRequest
import net.belteria.ticketing.http.model.shop.DetailOrder
import net.belteria.ticketing.http.model.shop.RefreshDeviceId

internal object HTTP {

    internal object TicketShopModule {

        /**
         * Unlike the other calls, this one sends no bearer token.
         */
        suspend fun confirmGuestOrder(
            body: ConfirmGuestOrderRequest.Payload,
            baseUrl: String
        ): Result<CreateOrderRequest.Response> {
            // Every throwable from building the URL, sending the request or decoding the body is
            // logged and returned as a failure, so callers get a Result and never an exception.
            return try {
                val urlString = UrlHelper.concat(baseUrl, "Shop/ConfirmGuestOrder")
                val response: HttpResponse =
                    httpClient.post(urlString) {
                        contentType(ContentType.Application.Json)
                        setBody(body)
                    }

                // If the response type does not implement IResponse, the cast gives null and the
                // body is always returned as success.
                val result = response.body<CreateOrderRequest.Response>()
                // Responses carrying a server error are turned into a failure
                val error = (result as? IResponse)?.error
                if (error == null) {
                    Result.success(result)
                } else {
                    Result.error(TicketingError(error.messageID, error.message))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "HTTP Throwable" }

                Result.error(TicketingError.fromThrowable(e))
            }
        }

        suspend fun getDetailOrder(
            body: DetailOrder.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<OrderResult> {
            return try {
                val urlString = UrlHelper.concat(baseUrl, "Shop/DetailOrder")
                val response: HttpResponse =
                    httpClient.post(urlString) {
                        contentType(ContentType.Application.Json)
                        // The access token goes into the Authorization header as a Bearer
                        // credential.
                        bearerAuth(accessToken)
                        setBody(body)
                    }

                val result = response.body<OrderResult>()
                // Responses carrying a server error are turned into a failure
                val error = (result as? IResponse)?.error
                if (error == null) {
                    Result.success(result)
                } else {
                    Result.error(TicketingError(error.messageID, error.message))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "HTTP Throwable" }

                Result.error(TicketingError.fromThrowable(e))
            }
        }

        suspend fun refreshDeviceId(
            accessToken: String,
            baseUrl: String,
            body: RefreshDeviceId.Payload
        ): Result<Unit> {
            // This first stage yields the decoded response or a failure; the success flag is
            // checked afterwards, so both error paths produce the same Result type.
            val response: Result<RefreshDeviceId.Response> = try {
                val urlString = UrlHelper.concat(baseUrl, "Customer/RefreshDeviceId")
                val httpResponse: HttpResponse =
                    httpClient.post(urlString) {
                        contentType(ContentType.Application.Json)
                        bearerAuth(accessToken)
                        setBody(body)
                    }

                val result = httpResponse.body<RefreshDeviceId.Response>()
                // Responses carrying a server error are turned into a failure
                val error = (result as? IResponse)?.error
                if (error == null) {
                    Result.success(result)
                } else {
                    Result.error(TicketingError(error.messageID, error.message))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "HTTP Throwable" }

                Result.error(TicketingError.fromThrowable(e))
            }

            // A decoded response with success false still becomes a failure with InvalidResponse,
            // even when it carries no error; mapCatching turns the thrown ErrorException into that
            // failure, and on success only Unit is returned.
            return response.mapCatching {
                if (!it.success) {
                    throw ErrorException(TicketingError.fromErrorCode(TicketingErrorCodes.InvalidResponse))
                }
            }
        }

    }

}
