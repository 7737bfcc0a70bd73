package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlin.Result
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.http.model.shop.CancelSubscriptionRequest
import net.belteria.ticketing.http.model.shop.CreateCiBoOrderRequest
import net.belteria.ticketing.http.model.shop.CreateOrderRequest

object HTTP {

    /**
     * Each call here posts a JSON payload with a bearer token and hands back a Result instead of
     * throwing, so callers handle every failure through the Result.
     */
    object TicketShopModule {

        suspend fun cancelSubscription(
            body: CancelSubscriptionRequest.Payload, 
            accessToken: String, 
            baseUrl: String
        ): Result<CancelSubscriptionRequest.Response> = try {
            val url = UrlHelper.concat(baseUrl, "Shop/CancelSubscripton")
            
            val response: CancelSubscriptionRequest.Response = httpClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(body)
                bearerAuth(accessToken)
            }.body()
            
            // A response carrying an error is turned into a failed result
            val error: ResponseError? = if (response is IResponse) response.error else null
            if (error != null)
                Result.error(
                    TicketingError(
                        error.messageID, 
                        error.message)
                )
            else 
                Result.success(response)
            
        } catch (e: Throwable) {
            // Any throwable from building the URL, sending the request or decoding the body lands
            // here, is logged and becomes a failed Result.
            belteriaLogger.error(e) { "Request failed" }
            Result.error(TicketingError.fromThrowable(e))
        }

        suspend fun createCiBoOrder(
            body: CreateCiBoOrderRequest.Payload, 
            accessToken: String, 
            baseUrl: String
        ): Result<CreateCiBoOrderRequest.Response> = try {
            val url = UrlHelper.concat(baseUrl, "Shop/CreateCiBoOrder")

            val response = httpClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(body)
                bearerAuth(accessToken)
            }.body<CreateCiBoOrderRequest.Response>()

            // A decoded body can still be a failure: if it implements IResponse and its error is
            // set, the messageID and message become the TicketingError. Bodies that do not
            // implement IResponse always succeed.
            val error: ResponseError? = if (response is IResponse) response.error else null
            if (error != null)
                Result.error(TicketingError(error.messageID, error.message))
            else Result.success(response)

        } catch (e: Throwable) {
            belteriaLogger.error(e) { "Request failed" }
            Result.error(TicketingError.fromThrowable(e))
        }
        
        suspend fun createOrder(
            body: CreateOrderRequest.Payload, 
            accessToken: String, 
            baseUrl: String
        ): Result<CreateOrderRequest.Response> = try {
            val url = UrlHelper.concat(baseUrl, "Shop/CreateOrder")

            val response: CreateOrderRequest.Response = httpClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(body)
                bearerAuth(accessToken)
            }.body()

            // Same rule as the other calls: a set error field turns a completed request into a
            // failed result.
            val error: ResponseError? = if (response is IResponse) response.error else null
            if (error != null)
                Result.error(
                    TicketingError(
                        error.messageID, 
                        error.message)
                )
            else
                Result.success(response)
            
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "Request failed" }
            Result.error(TicketingError.fromThrowable(e))
        }

    }
}
