package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import net.belteria.ticketing.api.EntitlementUploadData
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.personalization.UploadTicketEntitlementImageRequest

/**
 * Every call returns a Result instead of throwing, so callers must check for success or failure.
 */
internal object HTTP {

    object PersonalizationModule {
        suspend fun saveFavouriteProduct(
            body: PersonalizationTicket?,
            baseUrl: String,
            accessToken: String
        ): Result<PersonalizationTicket> {
            // Any exception from sending, reading or decoding is logged and returned as a failure,
            // so this function never throws.
            try {
                val client = httpClient
                val url = UrlHelper.concat(baseUrl, "OData/Ticket")
                val response = client.post(url) {
                    setBody(body)
                    contentType(ContentType.Application.Json)
                    bearerAuth(accessToken)
                }
                // The body is decoded as a ticket before the error check, so a payload that cannot
                // be decoded ends in the catch block, not in the error branch.
                val result = response.body<PersonalizationTicket>()
                // A response carrying an error payload is turned into a failure
                if (result is IResponse) {
                    (result as? IResponse)?.error?.let {
                        // An error object takes precedence over decoded data: its messageID and
                        // message become the failure even though decoding succeeded.
                        return Result.error(TicketingError(it.messageID, it.message))
                    }
                }
                return Result.success(result)
            } catch (e: Throwable){
                belteriaLogger.error(e) { "HTTP request failed" }
                return Result.error(TicketingError.fromThrowable(e))
            }
        }

        /**
         * This posts the same request to the same OData/Ticket endpoint as saveFavouriteProduct.
         */
        suspend fun saveExternalProduct(
            body: PersonalizationTicket?,
            baseUrl: String,
            accessToken: String
        ): Result<PersonalizationTicket> {
            try {
                val client = httpClient
                val url = UrlHelper.concat(baseUrl, "OData/Ticket")
                val response = client.post(url) {
                    setBody(body)
                    contentType(ContentType.Application.Json)
                    bearerAuth(accessToken)
                }
                val result = response.body<PersonalizationTicket>()
                // A response carrying an error payload is turned into a failure
                if (result is IResponse) {
                    (result as? IResponse)?.error?.let {
                        return Result.error(TicketingError(it.messageID, it.message))
                    }
                }
                return Result.success(result)
            } catch (e: Throwable){
                belteriaLogger.error(e) { "HTTP request failed" }
                return Result.error(TicketingError.fromThrowable(e))
            }
        }

        suspend fun uploadTicketEntitlement(
            uploadData: EntitlementUploadData,
            baseUrl: String,
            accessToken: String
        ): Result<UploadTicketEntitlementImageRequest.Response> {
            try {
                val client = httpClient
                val url = UrlHelper.concat(baseUrl, "TicketEntitlement")
                // The data is sent as a multipart form built by uploadTicketEntitlementForm rather
                // than as JSON, so no JSON content type is set here.
                val response = client.submitFormWithBinaryData(
                    url = url,
                    formData = formData { uploadTicketEntitlementForm(uploadData) }
                ) {
                    bearerAuth(accessToken)
                }
                val result = response.body<UploadTicketEntitlementImageRequest.Response>()
                // A response carrying an error payload is turned into a failure
                if (result is IResponse) {
                    result.error?.let {
                        return Result.error(TicketingError(it.messageID, it.message))
                    }
                }
                return Result.success(result)
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "HTTP request failed" }
                return Result.error(TicketingError.fromThrowable(e))
            }
        }
    }
}
