package net.belteria.ticketing.http

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.http.model.shop.SubscriptionContractEndRequest
import net.belteria.ticketing.http.model.shop.SubscriptionInfoRequest
import net.belteria.ticketing.http.model.shop.VoucherStatusRequest

// Each ticket shop function posts a payload to one shop endpoint and returns the decoded
// response, or a failure that has been logged.
object HTTP {
    //region Ticket Shop
    object TicketShopModule {

        /**
         * Posts the payload to "Shop/SubscriptionInfo" with the access token as a bearer header
         * and returns the decoded response or a TicketingError.
         */
        suspend fun requestSubscriptionInfo(
            requestBody: SubscriptionInfoRequest.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<SubscriptionInfoRequest.Response> {
            return try {
                val client: HttpClient = httpClient
                val url = UrlHelper.concat(baseUrl, "Shop/SubscriptionInfo")

                val response = client.post(url) {
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                    bearerAuth(accessToken)
                }.body<SubscriptionInfoRequest.Response>()

                // Only response types implementing IResponse are checked, so an error carried in
                // any other response type comes back as a success.
                if (response is IResponse) {
                    val error: ResponseError? = response.error
                    if (error != null) {
                        // This early return leaves the try, so errors reported in the response
                        // body come back unlogged; only thrown failures reach the logger below.
                        return Result.error(
                            TicketingError(error.messageID, error.message)
                        )
                    }
                }
                Result.success(response)
            } catch (throwable: Throwable) {
                // Every Throwable, from the network call or from decoding the body, becomes a
                // logged TicketingError instead of propagating to the caller.
                belteriaLogger.error(throwable) { "HTTP request failed" }
                Result.error(TicketingError.fromThrowable(throwable))
            }
        }

        /**
         * Posts the payload to "GetVoucherStatus" and returns the decoded status or a
         * TicketingError.
         */
        suspend fun requestVoucherStatus(
            requestBody: VoucherStatusRequest.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<VoucherStatusRequest.Response> {
            return try {
                val client: HttpClient = httpClient
                // Unlike the other two endpoints, this path has no "Shop/" prefix.
                val url = UrlHelper.concat(baseUrl, "GetVoucherStatus")

                val response = client.post(url) {
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                    bearerAuth(accessToken)
                }.body<VoucherStatusRequest.Response>()

                if (response is IResponse) {
                    val error: ResponseError? = response.error
                    if (error != null) {
                        return Result.error(
                            TicketingError(
                                error.messageID,
                                error.message
                            )
                        )
                    }
                }
                Result.success(response)
            } catch (t: Throwable) {
                belteriaLogger.error(t) { "HTTP request failed" }
                Result.error(TicketingError.fromThrowable(t))
            }
        }

        /**
         * Posts the payload to "Shop/SubscriptionContractEnd" and returns the decoded response or
         * a TicketingError.
         */
        suspend fun requestSubscriptionContractEnd(
            requestBody: SubscriptionContractEndRequest.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<SubscriptionContractEndRequest.Response> {
            return try {
                val client: HttpClient = httpClient
                val url = UrlHelper.concat(baseUrl, "Shop/SubscriptionContractEnd")

                val response = client.post(url) {
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                    bearerAuth(accessToken)
                }.body<SubscriptionContractEndRequest.Response>()

                if (response is IResponse) {
                    val error: ResponseError? = response.error
                    if (error != null) {
                        return Result.error(
                            TicketingError(
                                error.messageID,
                                error.message
                            )
                        )
                    }
                }
                Result.success(response)
            } catch (throwable: Throwable) {
                belteriaLogger.error(throwable) { "HTTP request failed" }
                Result.error(TicketingError.fromThrowable(throwable))
            }
        }
    }
    //endregion Ticket Shop
}
