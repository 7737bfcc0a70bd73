package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.gis.GisWFSRequest
import net.belteria.ticketing.http.model.identity.FederatedActivationAuthority

/**
 * HTTP is a singleton that holds the different modules of the rest API.
 */
public object HTTP {

    public object IdentityModule {
        /**
         * Requests the federated activation authorities.
         *
         * @param[baseUrl] Base URL of the identity service.
         * @param[accessToken]: Bearer Access-Token of current user
         * @return[Result<List<FederatedActivationAuthority>>] List of federated activation authorities
         */
        public suspend fun requestFederatedActivationAuthorities(
            baseUrl: String,
            accessToken: String
        ): Result<List<FederatedActivationAuthority>> {
            // baseUrl is joined with a slash, so it should not end in one: "base/id" becomes
            // "base/id/GetAuthorities".
            val url = "$baseUrl/GetAuthorities"

            // Any exception from the request or from decoding the body is caught here and becomes
            // a failed Result. The error is logged once in onFailure, so callers never see an
            // exception. A decoded body that carries an error is also turned into a failed Result,
            // even when the HTTP call itself succeeded.
            return httpClient.runCatching {
                get {
                    url(url)
                    // Sends the token as an "Authorization: Bearer <token>" header.
                    bearerAuth(accessToken)
                }.body<List<FederatedActivationAuthority>>()
            }.fold(
                onSuccess = {
                    val error = (it as? IResponse)?.error
                    if (error != null)
                        Result.error<List<FederatedActivationAuthority>>(TicketingError(error.messageID, error.message))
                    else
                        Result.success(it)
                },
                onFailure = { throwable ->
                    belteriaLogger.error(throwable) { "HTTP - handleResponse: Couldn't parse response." }
                    Result.error<List<FederatedActivationAuthority>>(TicketingError.fromThrowable(throwable))
                }
            )
        }

    }

    public object PersonalizationModule {
        /**
         * Deletes a favourite product.
         *
         * @param[fullUrl] Full URL of the favourite product to delete.
         * @param[accessToken] Bearer Access-Token of current user
         */
        public suspend fun deleteFavouriteProduct(
            fullUrl: String,
            accessToken: String
        ): Result<String> {
            return httpClient.runCatching {
                delete {
                    // The URL is used exactly as given. No base URL or path is added to it.
                    url(fullUrl)
                    bearerAuth(accessToken)
                }.body<String>()
            }.fold(
                onSuccess = {
                    val error = (it as? IResponse)?.error
                    if (error != null)
                        Result.error<String>(TicketingError(error.messageID, error.message))
                    else
                        Result.success(it)
                },
                onFailure = { throwable ->
                    belteriaLogger.error(throwable) { "HTTP - handleResponse: Couldn't parse response." }
                    Result.error<String>(TicketingError.fromThrowable(throwable))
                }
            )
        }
    }

    public object GisModule {

        /**
         * Requests GIS map objects by posting [body] as plain text.
         *
         * @param[fullUrl] Full request URL
         */
        public suspend fun requestGisMapObjects(
            body: String?,
            fullUrl: String
        ): Result<GisWFSRequest.Response> {
            // This request sends no bearer token, unlike the identity and personalization calls.
            return httpClient.runCatching {
                post {
                    url(fullUrl)
                    // The body is sent as plain text, so the string is posted as-is rather than
                    // encoded as JSON.
                    contentType(ContentType.Text.Plain)
                    setBody(body)
                }.body<GisWFSRequest.Response>()
            }.fold(
                onSuccess = {
                    val error = (it as? IResponse)?.error
                    if (error != null)
                        Result.error<GisWFSRequest.Response>(TicketingError(error.messageID, error.message))
                    else
                        Result.success(it)
                },
                onFailure = { throwable ->
                    belteriaLogger.error(throwable) { "HTTP - handleResponse: Couldn't parse response." }
                    Result.error<GisWFSRequest.Response>(TicketingError.fromThrowable(throwable))
                }
            )
        }
    }
}
