package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import net.belteria.ticketing.api.CreateGuestOrderProvider
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.shop.CreateOrderRequest
import net.belteria.ticketing.http.model.shop.OrderModifiedRequest

object HTTP {

  // mark: - TicketShopModule

  object TicketShopModule {

    suspend fun createGuestOrder(
      body: CreateOrderRequest.Payload?,
      paymentProvider: CreateGuestOrderProvider,
      paymentMethod: Int,
      baseUrl: String
    ): Result<CreateOrderRequest.Response> {
      return try {
        // No bearer token is sent for guest orders. The path ends with the provider name and the
        // payment method number, so paymentMethod 3 gives ".../Shop/CreateGuestOrder/<name>/3".
        val url = UrlHelper.concat( baseUrl,"Shop/CreateGuestOrder/${paymentProvider.name}/${paymentMethod}")
        val response = httpClient.post(url) {
          contentType(ContentType.Application.Json)
          setBody(body)
        }.body<CreateOrderRequest.Response>()
        // A response carrying an error is turned into a failed result
        val error = (response as? IResponse)?.error
        // If the response type does not implement IResponse, the safe cast yields null and the
        // response always counts as success.
        if (error == null) {
          Result.success(response)
        } else {
          Result.error(TicketingError(error.messageID, error.message))
        }
      } catch (e: Throwable) {
        // Any exception, whether from transport or from decoding the body, is logged and returned
        // as a failed result, so callers only ever get a Result back.
        belteriaLogger.error(e) { "request failed" }
        Result.error(TicketingError.fromThrowable(e))
      }
    }

    suspend fun createOrderResult(
      body: CreateOrderResultPayload?,
      accessToken: String,
      baseUrl: String
    ): Result<CreateOrderRequest.Response> {
      return try {
        val url = UrlHelper.concat( baseUrl,"Shop/CreatOrderResult")
        val response = httpClient.post(url) {
          contentType(ContentType.Application.Json)
          setBody(body)
            // The token goes out as an "Authorization: Bearer" header.
            bearerAuth(accessToken)
        }.body<CreateOrderRequest.Response>()
        // A response carrying an error is turned into a failed result
        val error = (response as? IResponse)?.error
        if (error == null) {
          Result.success(response)
        } else {
          Result.error(TicketingError(error.messageID, error.message))
        }
      } catch (e: Throwable) {
        belteriaLogger.error(e) { "request failed" }
        Result.error(TicketingError.fromThrowable(e))
      }
    }

    suspend fun requestOrdersModified(
      body: OrderModifiedRequest.Payload?,
      accessToken: String,
      baseUrl: String
    ): Result<OrderModifiedRequest.Response> {
      return try {
        val url = UrlHelper.concat( baseUrl,"Shop/OrderModified")
        // This call has the same error handling as the two order calls above.
        val response = httpClient.post(url) {
          contentType(ContentType.Application.Json)
          setBody(body)
            bearerAuth(accessToken)
        }.body<OrderModifiedRequest.Response>()
        // A response carrying an error is turned into a failed result
        val error = (response as? IResponse)?.error
        if (error == null) {
          Result.success(response)
        } else {
          Result.error(TicketingError(error.messageID, error.message))
        }
      } catch (e: Throwable) {
        belteriaLogger.error(e) { "request failed" }
        Result.error(TicketingError.fromThrowable(e))
      }
    }
  }
 
}
