package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.personalization.GetFavouriteProductsRequest

internal object HTTP {

    object PersonalizationModule {

        /**
         * On success the Result holds the raw response body text.
         */
        suspend fun deleteSavedExternalProduct(fullUrl: String, accessToken: String)
        : Result<String> {

            // Transport or body-decoding failures are logged and returned as a failed Result
            // rather than thrown to the caller.
            val data = try {
                httpClient.delete(fullUrl) { bearerAuth(accessToken) }.body<String>()
            } catch (exception: Throwable) {
                belteriaLogger.error(exception) { "HTTP request failed" }
                return Result.error(TicketingError.fromThrowable(exception))
            }

            // A body that parsed can still carry a server error. An IResponse with a non-null
            // error becomes a failure holding the server's messageID and message.
            try {
                // String is never an IResponse at compile time, so check it as Any
                val response: Any = data
                if (response is IResponse) {
                    val error = response.error
                    return if (error != null) {
                        Result.error(TicketingError(error.messageID, error.message))
                    } else {
                        Result.success(data)
                    }
                }
            } catch (ex: Throwable) {
                belteriaLogger.error(ex) { "HTTP request failed" }
                return Result.error(TicketingError.fromThrowable(ex))
            }
            // Bodies that are not IResponse are passed through as success unchanged.
            return Result.success(data)
        }

        suspend fun requestFavouriteProducts(baseUrl: String, accessToken: String): Result<GetFavouriteProductsRequest.Response> {
            // The \$ escapes stop Kotlin string templates, so $count, $filter, $orderby and $skip
            // reach the server as literal OData query options. This query asks for tickets with
            // Usage 0, oldest first.
            val url = UrlHelper.concat(baseUrl, "/OData/Ticket/?\$count=true&\$filter=(Usage eq 0)&\$orderby=Created asc&\$skip=0")
            val data = try {
                httpClient.get(url) { bearerAuth(accessToken) }.body<GetFavouriteProductsRequest.Response>()
            } catch (exception: Throwable) {
                belteriaLogger.error(exception) { "HTTP request failed" }
                return Result.error(TicketingError.fromThrowable(exception))
            }

            try {
                if (data is IResponse) {
                    val error = data.error
                    return if (error != null) {
                        Result.error(TicketingError(error.messageID, error.message))
                    } else {
                        Result.success(data)
                    }
                }
            } catch (ex: Throwable) {
                belteriaLogger.error(ex) { "HTTP request failed" }
                return Result.error(TicketingError.fromThrowable(ex))
            }
            return Result.success(data)
        }

        suspend fun requestSavedExternalProducts(baseUrl: String, accessToken: String): Result<GetFavouriteProductsRequest.Response> {
            // Same endpoint with Usage 2, newest first, also expanding TicketProperty on each
            // ticket.
            val url = UrlHelper.concat(baseUrl, "OData/Ticket/?\$expand=TicketProperty&\$count=true&\$filter=(Usage eq 2)&\$orderby=Created desc&\$skip=0")
            val data = try {
                httpClient.get(url) { bearerAuth(accessToken) }.body<GetFavouriteProductsRequest.Response>()
            } catch (exception: Throwable) {
                belteriaLogger.error(exception) { "HTTP request failed" }
                return Result.error(TicketingError.fromThrowable(exception))
            }

            try {
                if (data is IResponse) {
                    val error = data.error
                    return if (error != null) {
                        Result.error(TicketingError(error.messageID, error.message))
                    } else {
                        Result.success(data)
                    }
                }
            } catch (ex: Throwable) {
                belteriaLogger.error(ex) { "HTTP request failed" }
                return Result.error(TicketingError.fromThrowable(ex))
            }
            return Result.success(data)
        }

    }
}
