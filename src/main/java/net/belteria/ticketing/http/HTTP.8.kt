package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.fromHttpToGmtDate
import io.ktor.util.AttributeKey
import net.belteria.common.util.DateTime
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.shop.ActivateTicketRequest
import net.belteria.ticketing.http.model.shop.ProductListRequest

object HTTP {

    object ProductListModule{
        suspend fun requestProductList(fullUrl : String) : Result<ProductListRequest.Response> {
            belteriaLogger.debug { "Will request ProductListRequest from $fullUrl" }

            // fullUrl must carry no query string, because the timestamp is appended after a
            // literal "?".
            try {
                val time = DateTime()
                // The timestamp query parameter keeps caches from serving a stale list
                val result : ProductListRequest.Response = httpClient
                    .get(fullUrl + "?_" + time.getSecondsSince1970()) {
                        // Attribute keys match by name, so whatever reads this flag must use the
                        // same "disableLogging" string.
                        attributes.put(AttributeKey("disableLogging"), true)
                    }
                    .body()

                val resp = result as? IResponse

                // An error object inside a successful response still yields a failed Result; a
                // body without an error passes through as success.
                return if (resp != null && result is IResponse && resp.error != null){
                    Result.error(
                            TicketingError(messageID = resp.error!!.messageID, message = resp.error!!.message)
                    )
                } else {
                    Result.success(result)
                }
            } catch (e: Throwable){
                belteriaLogger.error(e) { "Request failed" }
                return Result.error(TicketingError.fromThrowable(e))
            }
        }
    }

    object ServiceHost {
        // Reads the server time from the "Date" header of the response
        suspend fun serverDateTime(baseUrl : String): Result<DateTime> {
            return try {
                val responseHeader = httpClient
                    .get(UrlHelper.concat(baseUrl, "ServiceHost/Info"))

                // A missing Date header throws here; the catch below turns it into a failed
                // Result.
                val dateString = responseHeader.headers["Date"]!!

                // The GMT timestamp is in milliseconds, so dividing by 1000.0 gives seconds with a
                // fraction, e.g. 1500 ms becomes 1.5.
                Result.success(
                    DateTime(((dateString.fromHttpToGmtDate().timestamp) / 1000.0))
                )
            } catch (e: Throwable){
                Result.error(TicketingError.fromThrowable(e))
            }
        }
    }

    object TicketShopModule{
        suspend fun activateTicket(body : ActivateTicketRequest.Payload?, accessToken : String, baseUrl : String) : Result<ActivateTicketRequest.Response> {
            try {
                val result = httpClient
                    .post(UrlHelper.concat(baseUrl,"Shop/Activation")) {
                        contentType(ContentType.Application.Json)
                        setBody(body)
                        bearerAuth(accessToken)
                    }
                    .body<ActivateTicketRequest.Response>()

                val resp = result as? IResponse

                // As with the product list, a server error in the body wins over the successful
                // status.
                return if (resp != null && result is IResponse && resp.error != null){
                    Result.error(
                        TicketingError(messageID = resp.error!!.messageID, message = resp.error!!.message)
                    )
                } else {
                    Result.success(result)
                }
            } catch (e: Throwable){
                belteriaLogger.error(e) { "Request failed" }
                return Result.error(TicketingError.fromThrowable(e))
            }
        }
    }
}
