package net.belteria.ticketing.http

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.util.reflect.typeInfo
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.shop.ValidateGuestOrderRequest
import net.belteria.ticketing.http.model.shop.homezones.Homezone

object HTTP {

     // Suspending shop requests that fetch homezones and validate a guest order.
     object TicketShopModule {

        /**
         * POSTs an empty JSON object with the bearer token. Every failure is logged and returned
         * as Result.error rather than thrown.
         */
        suspend fun getMyHomezones(accessToken: String, baseUrl: String): Result<List<Homezone>> {
            // Sending, decoding and interpreting each have their own catch, so a transport, parse
            // or mapping failure each becomes its own TicketingError.
            val response = try {
                httpClient.post(
                        UrlHelper.concat(baseUrl, "Homezones/GetMyHomezones")) {
                    bearerAuth(accessToken)
                    contentType(ContentType.Application.Json)
                    setBody("{}")
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "request failed" }
                return Result.error(TicketingError.fromThrowable(e))
            }
            val body = try {
                // bodyNullable can yield null for an empty body; the cast below turns that into a
                // caught error.
                response.call.bodyNullable(typeInfo<List<Homezone>>())
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "request failed" }
                return Result.error(TicketingError.fromThrowable(e))
            }
            return try {
                // A null body fails this cast and lands in the catch below. After the cast, body
                // is treated as non-null.
                body as List<Homezone>
                when (body) {
                    // A decoded body that implements IResponse and carries an error becomes
                    // Result.error with its messageID and message; otherwise the body is returned
                    // as success.
                    !is IResponse -> Result.success(body)
                    else -> {
                        val error = body as IResponse
                        error.error?.let {
                            Result.error(TicketingError(it.messageID, it.message))
                        } ?: Result.success(body)
                    }
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "request failed" }
                Result.error(TicketingError.fromThrowable(e))
            }
        }
        /**
         * Same three-step handling as getMyHomezones, but uses GET with no request body.
         */
        suspend fun getHomezoneList(accessToken: String, baseUrl: String): Result<List<Homezone>> {
            val response = try {
                httpClient.get(
                        UrlHelper.concat(baseUrl, "Homezones/GetHomezoneList")) {
                    bearerAuth(accessToken)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "request failed" }
                return Result.error(TicketingError.fromThrowable(e))
            }
            val body = try {
                response.call.bodyNullable(typeInfo<List<Homezone>>())
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "request failed" }
                return Result.error(TicketingError.fromThrowable(e))
            }
            return try {
                body as List<Homezone>
                when (body) {
                    !is IResponse -> Result.success(body)
                    else -> {
                        val error = body as IResponse
                        error.error?.let {
                            Result.error(TicketingError(it.messageID, it.message))
                        } ?: Result.success(body)
                    }
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "request failed" }
                Result.error(TicketingError.fromThrowable(e))
            }
        }
        /**
         * No bearer token is sent here; only the payload and baseUrl go into the request.
         */
        suspend fun validateGuestOrder(body: ValidateGuestOrderRequest.Payload,
                                       baseUrl: String)
        : Result<ValidateGuestOrderRequest.Response> {
            val response = try {
                httpClient.post(
                        UrlHelper.concat(baseUrl, "Shop/ValidateGuestOrder")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "request failed" }
                return Result.error(TicketingError.fromThrowable(e))
            }
            val responseBody = try {
                response.call.bodyNullable(typeInfo<ValidateGuestOrderRequest.Response>())
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "request failed" }
                return Result.error(TicketingError.fromThrowable(e))
            }
            return try {
                // A null or empty response body fails here and is returned as an error instead of
                // a success.
                responseBody as ValidateGuestOrderRequest.Response
                when (responseBody) {
                    !is IResponse -> Result.success(responseBody)
                    else -> {
                        val error = responseBody as IResponse
                        error.error?.let {
                            Result.error(TicketingError(it.messageID, it.message))
                        } ?: Result.success(responseBody)
                    }
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "request failed" }
                Result.error(TicketingError.fromThrowable(e))
            }
        }
     }
}
