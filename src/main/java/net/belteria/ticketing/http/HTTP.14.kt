package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.shop.CheckDeleteDependencies
import net.belteria.ticketing.http.model.shop.homezones.AddHomezone
import net.belteria.ticketing.http.model.shop.homezones.DisableHomezone

object HTTP {

    object TicketShopModule {

        // A response carrying an error is mapped to a failed Result; any thrown exception is logged and mapped as well.
        suspend fun requestCheckDeleteDependencies(accessToken: String, baseUrl: String): Result<CheckDeleteDependencies.Response> = try {
            // The path is joined onto baseUrl by UrlHelper.concat. If the body cannot be read as
            // the declared response type, the exception lands in the catch below.
            val response: CheckDeleteDependencies.Response = httpClient.preparePost(UrlHelper.concat(baseUrl,"Customer/CheckDeleteDependencies")) {
                contentType(ContentType.Application.Json)
                // This endpoint takes no parameters, so an empty JSON object is sent to match the
                // declared JSON content type.
                setBody("{}")
                bearerAuth(accessToken)
            }.execute().body()
            // Only response types implementing IResponse can report an error in their body, so any
            // other response type always yields success whenever the call itself does not throw.
            val error = if (response is IResponse) response.error else null
            if (error == null) {
                Result.success(response)
            } else {
                Result.error(TicketingError(error.messageID, error.message))
            }
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "Request failed" }
            Result.error(TicketingError.fromThrowable(e))
        }

        /**
         * Same mapping as requestCheckDeleteDependencies: an error in the body or a thrown
         * exception gives a failed Result.
         */
        suspend fun addMyHomezone(accessToken: String, baseUrl: String, homezoneIdentifier: String): Result<AddHomezone.Response> = try {
            val response: AddHomezone.Response = httpClient.preparePost(UrlHelper.concat(baseUrl, "Homezones/AddMyHomezone")) {
                contentType(ContentType.Application.Json)
                setBody(
                    AddHomezone.Payload(homezoneIdentifier)
                )
                bearerAuth(accessToken)
            }.execute().body()
            val error = if (response is IResponse) response.error else null
            if (error == null) {
                Result.success(response)
            } else {
                Result.error(TicketingError(error.messageID, error.message))
            }
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "Request failed" }
            Result.error(TicketingError.fromThrowable(e))
        }

        /**
         * Mirrors addMyHomezone with the same identifier payload shape and error mapping.
         */
        suspend fun disableMyHomezone(accessToken: String, baseUrl: String, homezoneIdentifier: String): Result<DisableHomezone.Response> = try {
            val response: DisableHomezone.Response = httpClient.preparePost(UrlHelper.concat(baseUrl, "Homezones/DisableMyHomezone")) {
                contentType(ContentType.Application.Json)
                setBody(
                    DisableHomezone.Payload(homezoneIdentifier)
                )
                bearerAuth(accessToken)
            }.execute().body()
            val error = if (response is IResponse) response.error else null
            if (error == null) {
                Result.success(response)
            } else {
                Result.error(TicketingError(error.messageID, error.message))
            }
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "Request failed" }
            Result.error(TicketingError.fromThrowable(e))
        }

    }

}
