package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.shop.PriceDetailOrder
import net.belteria.ticketing.http.model.shop.QRCodeRequest
import net.belteria.ticketing.http.model.shop.QuotaTicket

object HTTP {
    /**
     * Every call here returns a Result instead of throwing. Transport failures, JSON decoding
     * failures and an error reported inside the response all end up as a failed Result.
     */
    object TicketShopModule {
        suspend fun requestPriceDetailOrder(body: PriceDetailOrder.Payload, accessToken: String, baseUrl: String): Result<PriceDetailOrder.Response> {
            try {
                val response = httpClient.post(UrlHelper.concat(baseUrl, "Shop/PriceDetailOrder")) {
                    // The JSON content type tells Ktor's content negotiation how to serialize the
                    // payload.
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<PriceDetailOrder.Response>()
                // A response carrying a server error is turned into a failed result.
                if (response is IResponse) {
                    response.error?.let { responseError ->
                        return Result.error(TicketingError(responseError.messageID, responseError.message))
                    }
                }
                // Reached when the response type does not implement IResponse or its error is
                // null.
                return Result.success(response)
            } catch (throwable: Throwable) {
                belteriaLogger.error(throwable) { "Request failed" }
                return Result.error(TicketingError.fromThrowable(throwable))
            }
        }

        suspend fun requestQRCode(body: QRCodeRequest.Payload, accessToken: String, baseUrl: String): Result<QRCodeRequest.Response> {
            try {
                val response = httpClient.post(UrlHelper.concat(baseUrl, "Shop/QRCode")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<QRCodeRequest.Response>()
                if (response is IResponse) {
                    response.error?.let { responseError ->
                        return Result.error(TicketingError(responseError.messageID, responseError.message))
                    }
                }
                return Result.success(response)
            } catch (throwable: Throwable) {
                belteriaLogger.error(throwable) { "Request failed" }
                return Result.error(TicketingError.fromThrowable(throwable))
            }
        }

        /**
         * This is a GET with no body, so only the bearer token is sent.
         */
        suspend fun requestQuotaTickets(accessToken: String, baseUrl: String): Result<QuotaTicket.Response> {
            try {
                val response = httpClient.get(UrlHelper.concat(baseUrl, "Shop/QuotaTicket")) {
                    bearerAuth(accessToken)
                }.body<QuotaTicket.Response>()
                if (response is IResponse) {
                    response.error?.let { responseError ->
                        return Result.error(TicketingError(responseError.messageID, responseError.message))
                    }
                }
                return Result.success(response)
            } catch (throwable: Throwable) {
                belteriaLogger.error(throwable) { "Request failed" }
                return Result.error(TicketingError.fromThrowable(throwable))
            }
        }
    }
}
