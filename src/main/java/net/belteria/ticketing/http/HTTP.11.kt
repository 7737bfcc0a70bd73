package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.Result
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request
import net.belteria.ticketing.http.model.shop.PaymentInfoRequest
import net.belteria.ticketing.http.model.shop.PdfInvoiceRequest

object HTTP {
	/**
	 * Shop endpoints. Each call turns transport, decoding and in-body errors into a failed Result
	 * instead of letting them reach the caller.
	 */
	object TicketShopModule {
// ---- shop
		/**
		 * Request all orders in which the user is a participant.
		 *
		 * @param body The request body with the request parameters.
		 * @param accessToken The current access token for the user.
		 * @param baseUrl The base URL the endpoint path is appended to.
		 *
		 * @returns When the request was sent successfully the ListOrdersV2 response is returned.
		 * @returns When the request failed or the response carries an error, a failed Result is returned.
		 */
		suspend fun requestListOrdersV2(
			body: ListOrdersV2Request.Payload,
			accessToken: String,
			baseUrl: String
		): Result<ListOrdersV2Request.Response> {
			return try {
				val fullUrl = UrlHelper.concat(baseUrl, "Shop/ListOrdersV2")

				val response = httpClient.post(fullUrl) {
					// The JSON content type is set so the payload is serialized as JSON.
					contentType(ContentType.Application.Json)
					setBody(body)
					bearerAuth(accessToken)
				}.body<ListOrdersV2Request.Response>()
				// An error reported inside the response body turns the call into a failure
				when (val error = (response as? IResponse)?.error) {
					// A response type that does not implement IResponse is never checked for an
					// in-body error and always succeeds.
					null -> Result.success(response)
					else -> Result.error(TicketingError(error.messageID, error.message))
				}
			} catch (e: Throwable) {
				// Any Throwable from building, sending or decoding lands here, so a body that does
				// not match the Response type also becomes a failed Result.
				belteriaLogger.error(e) { "HTTP request failed" }
				// The exception is logged before conversion, so the stack trace is kept even
				// though callers only see the TicketingError.
				Result.error(TicketingError.fromThrowable(e))
			}
		}

		/**
		 * Request the payment infos of the current customer.
		 *
		 * @param accessToken The current access token for the user.
		 * @param baseUrl The base URL the endpoint path is appended to.
		 *
		 * @returns When the request was sent successfully the PaymentInfo response is returned.
		 * @returns When the request failed or the response carries an error, a failed Result is returned.
		 */
		suspend fun requestPaymentInfo(
			accessToken: String,
			baseUrl: String
		): Result<PaymentInfoRequest.Response> {
			return try {
				val fullUrl = UrlHelper.concat(baseUrl, "Payment/Customer/PaymentInfos")

				// GET carries no payload, so only the bearer token is attached.
				val response = httpClient.get(fullUrl) {
					bearerAuth(accessToken)
				}.body<PaymentInfoRequest.Response>()
				// An error reported inside the response body turns the call into a failure
				when (val error = (response as? IResponse)?.error) {
					null -> Result.success(response)
					else -> Result.error(TicketingError(error.messageID, error.message))
				}
			} catch (e: Throwable) {
				// Same handling as in requestListOrdersV2: log, then convert.
				belteriaLogger.error(e) { "HTTP request failed" }
				Result.error(TicketingError.fromThrowable(e))
			}
		}

		/**
		 * Request a PDF invoice.
		 *
		 * @param body The request body with the request parameters.
		 * @param accessToken The current access token for the user.
		 * @param baseUrl The base URL the endpoint path is appended to.
		 *
		 * @returns When the request was sent successfully the PdfInvoice response is returned.
		 * @returns When the request failed or the response carries an error, a failed Result is returned.
		 */
		suspend fun requestPdfInvoice(
			body: PdfInvoiceRequest.Payload,
			accessToken: String,
			baseUrl: String
		): Result<PdfInvoiceRequest.Response> {
			return try {
				val fullUrl = UrlHelper.concat(baseUrl, "Pdfconverter/Invoice")

				val response = httpClient.post(fullUrl) {
					contentType(ContentType.Application.Json)
					setBody(body)
					bearerAuth(accessToken)
				}.body<PdfInvoiceRequest.Response>()
				// An error reported inside the response body turns the call into a failure
				when (val error = (response as? IResponse)?.error) {
					null -> Result.success(response)
					else -> Result.error(TicketingError(error.messageID, error.message))
				}
			} catch (e: Throwable) {
				belteriaLogger.error(e) { "HTTP request failed" }
				Result.error(TicketingError.fromThrowable(e))
			}
		}


	}
}
