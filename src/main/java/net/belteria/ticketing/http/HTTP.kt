/*
 * Wraps the backend's REST endpoints in suspend functions, grouped into nested objects for EFA
 * lookups, identity, personalization, GIS, the product list, server time and the ticket shop. Most
 * functions follow the same path: build a URL, send one request on the shared httpClient, and
 * decode the body with Ktor's body or bodyNullable. If the decoded value implements IResponse and
 * its error is non-null, that error's messageID and message become a TicketingError result.
 * Exceptions thrown while sending or decoding are caught, usually logged through belteriaLogger,
 * and converted with TicketingError.fromThrowable. The objects keep no state of their own, and no
 * call needs another to run first.
 */
package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.fromHttpToGmtDate
import io.ktor.util.AttributeKey
import io.ktor.util.reflect.typeInfo
import kotlin.Result
import net.belteria.common.util.DateTime
import net.belteria.efa.http.response.RelationsForOrigDestResponse
import net.belteria.ticketing.api.CreateGuestOrderProvider
import net.belteria.ticketing.api.EntitlementUploadData
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.personalization.TicketProperty
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.error.ErrorException
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.http.model.efa.MunicipalityRequest
import net.belteria.ticketing.http.model.efa.MunicipalityStopsRequest
import net.belteria.ticketing.http.model.efa.ProductInstanceRequest
import net.belteria.ticketing.http.model.efa.StopTariffRequest
import net.belteria.ticketing.http.model.efa.StopZoneRequest
import net.belteria.ticketing.http.model.efa.TariffAreaRequest
import net.belteria.ticketing.http.model.efa.TariffScopeRequest
import net.belteria.ticketing.http.model.efa.TicketDetailsRequest
import net.belteria.ticketing.http.model.efa.TicketProductRequest
import net.belteria.ticketing.http.model.efa.TicketTypeRequest
import net.belteria.ticketing.http.model.gis.GisWFSRequest
import net.belteria.ticketing.http.model.identity.FederatedActivationAuthority
import net.belteria.ticketing.http.model.personalization.GetFavouriteProductsRequest
import net.belteria.ticketing.http.model.personalization.GetTicketEntitlementsRequest
import net.belteria.ticketing.http.model.personalization.UploadTicketEntitlementImageRequest
import net.belteria.ticketing.http.model.shop.ActivateTicketRequest
import net.belteria.ticketing.http.model.shop.CancelSubscriptionRequest
import net.belteria.ticketing.http.model.shop.CheckDeleteDependencies
import net.belteria.ticketing.http.model.shop.ConfirmGuestOrderRequest
import net.belteria.ticketing.http.model.shop.CreateCiBoOrderRequest
import net.belteria.ticketing.http.model.shop.CreateOrderRequest
import net.belteria.ticketing.http.model.shop.DetailOrder
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request
import net.belteria.ticketing.http.model.shop.OrderModifiedRequest
import net.belteria.ticketing.http.model.shop.PaymentInfoRequest
import net.belteria.ticketing.http.model.shop.PdfInvoiceRequest
import net.belteria.ticketing.http.model.shop.PriceDetailOrder
import net.belteria.ticketing.http.model.shop.ProductListRequest
import net.belteria.ticketing.http.model.shop.QRCodeRequest
import net.belteria.ticketing.http.model.shop.QuotaTicket
import net.belteria.ticketing.http.model.shop.RefreshDeviceId
import net.belteria.ticketing.http.model.shop.SubscriptionContractEndRequest
import net.belteria.ticketing.http.model.shop.SubscriptionInfoRequest
import net.belteria.ticketing.http.model.shop.ValidateGuestOrderRequest
import net.belteria.ticketing.http.model.shop.VoucherStatusRequest
import net.belteria.ticketing.http.model.shop.homezones.AddHomezone
import net.belteria.ticketing.http.model.shop.homezones.DisableHomezone
import net.belteria.ticketing.http.model.shop.homezones.Homezone

/**
 * HTTP is a singleton that holds the different modules of the rest API.
 */
/**
 * Every call returns a Result instead of throwing, so callers must check for success or failure.
 */
// Each ticket shop function posts a payload to one shop endpoint and returns the decoded
// response, or a failure that has been logged.
object HTTP {

    // Suspend requests to the EFA service; failures are logged and turned into ticketing errors.
    internal object EfaModule {

        /**
         * Sends a GET to the caller's complete URL, with no path appended and no Authorization
         * header. The body is decoded straight into MunicipalityRequest.Response. A network
         * failure, or a body that does not fit that type, therefore lands in the catch and comes
         * back as an error built from the throwable.
         */
        suspend fun requestMunicipalities(url: String): Result<MunicipalityRequest.Response> =
            try {
                val result = httpClient.request(url) {
                    method = HttpMethod.Get
                }.body<MunicipalityRequest.Response>()

                // The IResponse test happens at runtime, and the error field is read only when the
                // decoded type implements IResponse. A non-null error gives the error result. A
                // null error falls through the elvis to success.
                if (result is IResponse) result.error?.let { Result.error(TicketingError(it.messageID, it.message)) }
                    ?: Result.success(result)
                else Result.success(result)

            } catch (t: Throwable) {
                // Logging happens only on the exception path. An error reported inside the body is
                // returned without a log entry.
                belteriaLogger.error(t) { "Request failed" }
                Result.error(TicketingError.fromThrowable(t))
            }

        /**
         * Same GET, decode and check sequence as requestMunicipalities, differing only in the
         * decoded type. The URL is used exactly as given.
         */
        suspend fun requestMunicipalityStops(url: String): Result<MunicipalityStopsRequest.Response> =
            try {
                val result = httpClient.request(url) {
                    method = HttpMethod.Get
                }.body<MunicipalityStopsRequest.Response>()

                if (result is IResponse) result.error?.let { Result.error(TicketingError(it.messageID, it.message)) }
                    ?: Result.success(result)
                else Result.success(result)

            } catch (t: Throwable) {
                belteriaLogger.error(t) { "Request failed" }
                Result.error(TicketingError.fromThrowable(t))
            }

        /**
         * Same GET, decode and check sequence as requestMunicipalities, decoding into
         * ProductInstanceRequest.Response. The caller supplies the full URL, including any query.
         */
        suspend fun requestProductInstance(url: String): Result<ProductInstanceRequest.Response> =
            try {
                val result = httpClient.request(url) {
                    method = HttpMethod.Get
                }.body<ProductInstanceRequest.Response>()

                if (result is IResponse) result.error?.let { Result.error(TicketingError(it.messageID, it.message)) }
                    ?: Result.success(result)
                else Result.success(result)

            } catch (t: Throwable) {
                belteriaLogger.error(t) { "Request failed" }
                Result.error(TicketingError.fromThrowable(t))
            }

        /**
         * Builds the GET as a prepared statement and then runs it. The decoded value goes through
         * the same IResponse error rule as the request-based calls above. Throwables are logged
         * under the text handleResponse.
         */
        suspend fun requestStopTariff(
            url: String
        ): Result<StopTariffRequest.Response> {
            return try {
                // prepareGet only describes the request. Nothing is sent until execute() runs, and
                // body() then decodes the response that execute() returned.
                val response = httpClient.prepareGet {
                    url(url)
                }.execute().body<StopTariffRequest.Response>()

                // Block form of the same check: a non-null error yields the error result, and both
                // a null error and a non-IResponse value reach success.
                if (response is IResponse) {
                    response.error?.let {
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: Result.success(response)
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "handleResponse" }
                Result.error(TicketingError.fromThrowable(e))
            }
        }

        /**
         * Prepared-statement GET like requestStopTariff, decoding into StopZoneRequest.Response.
         * No query or auth is added to the given URL.
         */
        suspend fun requestStopZone(
            url: String
        ): Result<StopZoneRequest.Response> {
            return try {
                val response = httpClient.prepareGet {
                    url(url)
                }.execute().body<StopZoneRequest.Response>()

                if (response is IResponse) {
                    response.error?.let {
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: Result.success(response)
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "handleResponse" }
                Result.error(TicketingError.fromThrowable(e))
            }
        }

        /**
         * Prepared-statement GET like requestStopTariff, decoding into TariffAreaRequest.Response.
         * Error and exception handling are identical.
         */
        suspend fun requestTariffArea(
            url: String
        ): Result<TariffAreaRequest.Response> {
            return try {
                val response = httpClient.prepareGet {
                    url(url)
                }.execute().body<TariffAreaRequest.Response>()

                if (response is IResponse) {
                    response.error?.let {
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: Result.success(response)
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "handleResponse" }
                Result.error(TicketingError.fromThrowable(e))
            }
        }

        /**
         * Prepared-statement GET like requestStopTariff, decoding into
         * TariffScopeRequest.Response. Error and exception handling are identical.
         */
        suspend fun requestTariffScope(
            url: String
        ): Result<TariffScopeRequest.Response> {
            return try {
                val response = httpClient.prepareGet {
                    url(url)
                }.execute().body<TariffScopeRequest.Response>()

                if (response is IResponse) {
                    response.error?.let {
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: Result.success(response)
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "handleResponse" }
                Result.error(TicketingError.fromThrowable(e))
            }
        }

        /**
         * Sets the method to Get inside the request builder, which sends the same kind of GET as
         * the get shortcut. The error is pulled into a local first. A value that is not an
         * IResponse gives null there and counts as success.
         */
        suspend fun requestTicketDetails(
            url: String
        ): Result<TicketDetailsRequest.Response> {
            return try {

                val response = httpClient.request {
                    url(url)

                    method = HttpMethod.Get

                }.body<TicketDetailsRequest.Response>()


                // A response that carries an error is turned into a failed result
                val error = if (response is IResponse) response.error else null
                if(error != null) {
                    Result.error(
                        TicketingError(
                            error.messageID,
                            error.message
                        )
                    )
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "HTTP request failed" }
                Result.error(
                    TicketingError.fromThrowable(e)
                )
            }
        }

        /**
         * Same request-builder GET and local-error check as requestTicketDetails, decoding into
         * TicketProductRequest.Response.
         */
        suspend fun requestTicketProduct(
            url: String
        ): Result<TicketProductRequest.Response> {
            return try {
                val response = httpClient.request {
                    url(url)
                    method = HttpMethod.Get
                }.body<TicketProductRequest.Response>()

                val error = if (response is IResponse) response.error else null
                if(error != null) {
                    Result.error(
                        TicketingError(
                            error.messageID,
                            error.message
                        )
                    )
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "HTTP request failed" }
                Result.error(
                    TicketingError.fromThrowable(e)
                )
            }
        }

        /**
         * Same request-builder GET and local-error check as requestTicketDetails, decoding into
         * TicketTypeRequest.Response.
         */
        suspend fun requestTicketType(
            url: String
        ): Result<TicketTypeRequest.Response> {
            return try {
                val response = httpClient.request {
                    url(url)
                    method = HttpMethod.Get
                }.body<TicketTypeRequest.Response>()

                val error = if (response is IResponse) response.error else null
                if(error != null) {
                    Result.error(
                        TicketingError(
                            error.messageID,
                            error.message
                        )
                    )
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "HTTP request failed" }
                Result.error(
                    TicketingError.fromThrowable(e)
                )
            }
        }

        /**
         * The decoded type here is RelationsForOrigDestResponse from the EFA response package, not
         * a nested Response type. Sending, error mapping and logging match the three calls above.
         */
        suspend fun requestRelationOrigDest(
            url: String
        ): Result<RelationsForOrigDestResponse> {
            return try {
                val response = httpClient.request {
                    url(url)
                    method = HttpMethod.Get
                }.body<RelationsForOrigDestResponse>()

                val error = if (response is IResponse) response.error else null
                if(error != null) {
                    Result.error(
                        TicketingError(
                            error.messageID,
                            error.message
                        )
                    )
                } else {
                    Result.success(response)
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "HTTP request failed" }
                Result.error(
                    TicketingError.fromThrowable(e)
                )
            }
        }

    }

    /**
     * Holds the single identity-service call. It is declared public, while the EFA and shop
     * objects are internal.
     */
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
            // The path is joined by string interpolation rather than UrlHelper.concat, so a slash
            // is always inserted. For a baseUrl of X the request goes to X/GetAuthorities, so
            // baseUrl should not already end in a slash.
            val url = "$baseUrl/GetAuthorities"

            // runCatching is called with httpClient as its receiver, so the get inside the block
            // is httpClient.get. A throwable from sending or decoding becomes a failure that fold
            // routes to onFailure, and a decoded list goes to onSuccess. A list that does not
            // implement IResponse always ends in success there.
            return httpClient.runCatching {
                get {
                    url(url)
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

    /**
     * Calls on the personalization service's Ticket, TicketProperty and TicketEntitlement
     * resources. Each sends the caller's bearer token and takes either a base URL plus a fixed
     * path or a complete URL.
     */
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
            // The body is read as raw text, so any content the server returns, including an empty
            // body, decodes. Failures here come only from the transport or from reading the body.
            return httpClient.runCatching {
                delete {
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

        /**
         * Deletes through the given URL like deleteFavouriteProduct, but uses two separate try
         * blocks. The first covers sending and reading and returns early on a throwable. The
         * second covers only the error check. On success the response text is returned unchanged.
         */
        suspend fun deleteSavedExternalProduct(fullUrl: String, accessToken: String)
        : Result<String> {

            // The early return inside the catch leaves the function, so data is only used after
            // the request completed and the body was read.
            val data = try {
                httpClient.delete(fullUrl) { bearerAuth(accessToken) }.body<String>()
            } catch (exception: Throwable) {
                belteriaLogger.error(exception) { "HTTP request failed" }
                return Result.error(TicketingError.fromThrowable(exception))
            }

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
            // Reached whenever the value is not an IResponse. The text is then handed back as the
            // success value.
            return Result.success(data)
        }

        /**
         * Decodes into GetFavouriteProductsRequest.Response using the two-stage pattern of
         * deleteSavedExternalProduct. Transport and decoding errors return early, then the
         * IResponse error check decides the result.
         */
        suspend fun requestFavouriteProducts(baseUrl: String, accessToken: String): Result<GetFavouriteProductsRequest.Response> {
            // OData query options: $count=true asks for a total count, $filter=(Usage eq 0) keeps
            // tickets with usage 0, $orderby=Created asc sorts oldest first, and $skip=0 starts at
            // the first item. The dollar signs are escaped so Kotlin keeps them as text instead of
            // treating them as templates.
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

        /**
         * Same response type as requestFavouriteProducts, but it filters for usage 2, sorts newest
         * first, and expands TicketProperty so each ticket carries its properties inline. This
         * path has no leading slash while the favourites path has one, and both go through
         * UrlHelper.concat.
         */
        suspend fun requestSavedExternalProducts(baseUrl: String, accessToken: String): Result<GetFavouriteProductsRequest.Response> {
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

        /**
         * Fetches entitlements from a complete URL and applies the usual error mapping. Only on
         * success does it rewrite each entitlement so that the documents from two source fields
         * end up in a single documents list. A failure passes through map unchanged.
         */
        suspend fun requestTicketEntitlements(fullUrl: String, accessToken: String): Result<GetTicketEntitlementsRequest.Response> {
            val result: Result<GetTicketEntitlementsRequest.Response> = try {
                val response = httpClient.get(fullUrl) {
                    bearerAuth(accessToken)
                }.body<GetTicketEntitlementsRequest.Response>()
                val error = (response as? IResponse)?.error
                if (error == null) Result.success(response)
                else Result.error(TicketingError(error.messageID, error.message))
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Request failed" }
                Result.error(TicketingError.fromThrowable(e))
            }
            // Collects the plain document and all non-empty entitlement documents into one list
            return result.map { response ->
                response.copy(entitlements = response.entitlements.map { entitlement ->
                    val documents = mutableListOf<String>()
                    // isNullOrEmpty skips both a null and an empty plain document.
                    if (!entitlement.document.isNullOrEmpty()) {
                        documents.add(entitlement.document)
                    }
                    if (!entitlement.entitlementDocument.isNullOrEmpty()) {
                        // isNullOrEmpty tests the list itself, so a null or empty
                        // entitlementDocument list contributes nothing.
                        for (entitlementDocument in entitlement.entitlementDocument) {
                            // Each inner document is a non-null string, so only empty text is
                            // filtered out.
                            if (entitlementDocument.document.isNotEmpty()) {
                                documents.add(entitlementDocument.document)
                            }
                        }
                    }
                    // The plain document comes first, then the inner documents in their list
                    // order, and both source fields are nulled in the copy. Example: document A
                    // with inner documents B and empty text gives documents [A, B]. With both
                    // sources null, the list is empty.
                    entitlement.copy(
                        documents = documents,
                        document = null,
                        entitlementDocument = null,
                    )
                })
            }
        }

        /**
         * Queries TicketEntitlement, inlining each entitlement's ticket via $expand=Ticket and
         * limiting fields via $select. It decodes into the same response type as
         * requestTicketEntitlements, but applies no document merging. URL building is inside the
         * try, so a throw from UrlHelper.concat is caught too.
         */
        suspend fun requestTicketPermissions(baseUrl: String, accessToken: String): Result<GetTicketEntitlementsRequest.Response> {
            return try {
                val url = UrlHelper.concat(
                    baseUrl,
                    "/OData/TicketEntitlement/?\$expand=Ticket&\$select=ID,UserID,Created,Annotation,EligibleUntil,EligibleFrom,Approved,Usage,Status"
                )
                val response = httpClient.get(url) {
                    bearerAuth(accessToken)
                }.body<GetTicketEntitlementsRequest.Response>()
                val error = (response as? IResponse)?.error
                if (error == null) Result.success(response)
                else Result.error(TicketingError(error.messageID, error.message))
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Request failed" }
                Result.error(TicketingError.fromThrowable(e))
            }
        }

        /**
         * Posts the TicketProperty as JSON to OData/TicketProperty with the token. It returns the
         * TicketProperty decoded from the server's reply, not the argument passed in.
         */
        suspend fun saveTicketProperty(body: TicketProperty, baseUrl: String, accessToken: String): Result<TicketProperty> {
            return try {
                val response = httpClient.post(UrlHelper.concat(baseUrl, "OData/TicketProperty")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<TicketProperty>()
                val error = (response as? IResponse)?.error
                if (error == null) Result.success(response)
                else Result.error(TicketingError(error.messageID, error.message))
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Request failed" }
                Result.error(TicketingError.fromThrowable(e))
            }
        }

        /**
         * Posts to OData/Ticket with the token. The nullable body is handed to setBody unchanged.
         * The decoded PersonalizationTicket from the reply is the success value.
         */
        suspend fun saveFavouriteProduct(
            body: PersonalizationTicket?,
            baseUrl: String,
            accessToken: String
        ): Result<PersonalizationTicket> {
            try {
                val url = UrlHelper.concat(baseUrl, "OData/Ticket")
                val response = httpClient.post(url) {
                    setBody(body)
                    contentType(ContentType.Application.Json)
                    bearerAuth(accessToken)
                }
                val result = response.body<PersonalizationTicket>()
                // A response carrying an error payload is turned into a failure
                if (result is IResponse) {
                    // let is inline, so this return exits saveFavouriteProduct itself. With a null
                    // error, execution continues to the success return below.
                    result.error?.let {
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
         * Same endpoint, headers and steps as saveFavouriteProduct. Any difference between the two
         * calls comes only from the body the caller passes.
         */
        suspend fun saveExternalProduct(
            body: PersonalizationTicket?,
            baseUrl: String,
            accessToken: String
        ): Result<PersonalizationTicket> {
            try {
                val url = UrlHelper.concat(baseUrl, "OData/Ticket")
                val response = httpClient.post(url) {
                    setBody(body)
                    contentType(ContentType.Application.Json)
                    bearerAuth(accessToken)
                }
                val result = response.body<PersonalizationTicket>()
                // A response carrying an error payload is turned into a failure
                if (result is IResponse) {
                    result.error?.let {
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
         * Sends a multipart form POST to TicketEntitlement. The form parts come from
         * uploadTicketEntitlementForm, called with uploadData inside the formData builder. The
         * trailing block configures the request and adds the bearer token.
         */
        suspend fun uploadTicketEntitlement(
            uploadData: EntitlementUploadData,
            baseUrl: String,
            accessToken: String
        ): Result<UploadTicketEntitlementImageRequest.Response> {
            try {
                val url = UrlHelper.concat(baseUrl, "TicketEntitlement")
                val response = httpClient.submitFormWithBinaryData(
                    url = url,
                    formData = formData { uploadTicketEntitlementForm(uploadData) }
                ) {
                    bearerAuth(accessToken)
                }
                val result = response.body<UploadTicketEntitlementImageRequest.Response>()
                // A response carrying an error payload is turned into a failure
                if (result is IResponse) {
                    // The return inside let leaves uploadTicketEntitlement with the server's
                    // error. Otherwise the decoded response is returned as success.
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

    /**
     * Single GIS call. It sends no bearer token.
     */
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
            // The caller's string, which may be null, is posted as text/plain to the full URL. The
            // reply is decoded as GisWFSRequest.Response and then goes through the same fold as
            // the identity call.
            return httpClient.runCatching {
                post {
                    url(fullUrl)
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

    object ProductListModule{

        /**
         * Fetches the product list from a complete URL without a token. A throwable from sending
         * or decoding is logged and turned into an error result.
         */
        suspend fun requestProductList(fullUrl : String) : Result<ProductListRequest.Response> {
            belteriaLogger.debug { "Will request ProductListRequest from $fullUrl" }

            try {
                val time = DateTime()
                // The timestamp query parameter keeps caches from serving a stale list
                val result : ProductListRequest.Response = httpClient
                    .get(fullUrl + "?_" + time.getSecondsSince1970()) {
                        // Attaches true under the attribute key disableLogging to this request.
                        // Only code that reads that key acts on it.
                        attributes.put(AttributeKey("disableLogging"), true)
                    }
                    .body()

                val resp = result as? IResponse

                // The error is returned only when the cast succeeded and error is non-null. The !!
                // reads below rely on that same condition.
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

    /**
     * Reads the server clock. It is the only call here that uses a response header instead of a
     * decoded body.
     */
    object ServiceHost {

        // Reads the server time from the "Date" header of the response
        suspend fun serverDateTime(baseUrl : String): Result<DateTime> {
            // Only the headers of the ServiceHost/Info response are used, and its body is never
            // read. This call neither logs nor checks IResponse.
            return try {
                val responseHeader = httpClient
                    .get(UrlHelper.concat(baseUrl, "ServiceHost/Info"))

                // A missing Date header makes !! throw. The catch turns that into an error result
                // without logging.
                val dateString = responseHeader.headers["Date"]!!

                // fromHttpToGmtDate parses the HTTP date into a GMTDate whose timestamp is in
                // milliseconds. Dividing by 1000.0 gives seconds as a Double, so 1500 becomes 1.5,
                // and that value is passed to DateTime.
                Result.success(
                    DateTime(((dateString.fromHttpToGmtDate().timestamp) / 1000.0))
                )
            } catch (e: Throwable){
                Result.error(TicketingError.fromThrowable(e))
            }
        }

    }

    /**
     * Each call here posts a JSON payload with a bearer token and hands back a Result instead of
     * throwing, so callers handle every failure through the Result.
     */
  // mark: - TicketShopModule
    /**
     * Every call here returns a Result instead of throwing. Transport failures, JSON decoding
     * failures and an error reported inside the response all end up as a failed Result.
     */
    //region Ticket Shop
     // Suspending shop requests that fetch homezones and validate a guest order.
    internal object TicketShopModule {

        /**
         * Posts the optional activation payload as JSON with the token to Shop/Activation, handing
         * a null body to setBody unchanged. The error mapping mirrors requestProductList: only a
         * decoded IResponse with a non-null error becomes the error result.
         */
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

        /**
         * Expression body: the try/catch is the returned value. The if/else at the end of the try
         * gives the result for a completed request, and the catch's last expression gives it for a
         * throwable.
         */
        suspend fun cancelSubscription(
            body: CancelSubscriptionRequest.Payload, 
            accessToken: String, 
            baseUrl: String
        ): Result<CancelSubscriptionRequest.Response> = try {
            // The endpoint path is taken exactly as this string reads and appended to baseUrl by
            // UrlHelper.concat.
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
            belteriaLogger.error(e) { "Request failed" }
            Result.error(TicketingError.fromThrowable(e))
        }

        /**
         * Expression-bodied POST of the CiBo payload as JSON with the token, decoding
         * CreateCiBoOrderRequest.Response. A non-null body error becomes the error result, and a
         * throwable is logged and mapped.
         */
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

            val error: ResponseError? = if (response is IResponse) response.error else null
            if (error != null)
                Result.error(TicketingError(error.messageID, error.message))
            else Result.success(response)

        } catch (e: Throwable) {
            belteriaLogger.error(e) { "Request failed" }
            Result.error(TicketingError.fromThrowable(e))
        }
        
        /**
         * Same expression-bodied pattern as createCiBoOrder, posting to Shop/CreateOrder and
         * decoding CreateOrderRequest.Response. The response type is given on the val, so body()
         * infers it.
         */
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

    /**
     * Sends no bearer token. The payment provider and method travel in the path rather than the
     * body. Example: a provider whose name property is P and a method of 3 give the path
     * Shop/CreateGuestOrder/P/3 under baseUrl.
     */
    suspend fun createGuestOrder(
      body: CreateOrderRequest.Payload?,
      paymentProvider: CreateGuestOrderProvider,
      paymentMethod: Int,
      baseUrl: String
    ): Result<CreateOrderRequest.Response> {
      return try {
        // paymentMethod is written into the path as its decimal string, so negative values appear
        // with a minus sign.
        val url = UrlHelper.concat( baseUrl,"Shop/CreateGuestOrder/${paymentProvider.name}/${paymentMethod}")
        val response = httpClient.post(url) {
          contentType(ContentType.Application.Json)
          setBody(body)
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

    /**
     * Posts a CreateOrderResultPayload with the token and decodes the reply into
     * CreateOrderRequest.Response, the same type createOrder returns. A null body is passed to
     * setBody unchanged.
     */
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

    /**
     * Posts the optional payload with the token to Shop/OrderModified. It follows the same success
     * and error split as createOrderResult.
     */
    suspend fun requestOrdersModified(
      body: OrderModifiedRequest.Payload?,
      accessToken: String,
      baseUrl: String
    ): Result<OrderModifiedRequest.Response> {
      return try {
        val url = UrlHelper.concat( baseUrl,"Shop/OrderModified")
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

				// POST with a JSON body and the token. The when below treats a null error as
				// success and any other error as the error result.
				val response = httpClient.post(fullUrl) {
					contentType(ContentType.Application.Json)
					setBody(body)
					bearerAuth(accessToken)
				}.body<ListOrdersV2Request.Response>()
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
				// Plain GET with no body. Only the bearer token identifies whose payment infos are
				// returned.
				val fullUrl = UrlHelper.concat(baseUrl, "Payment/Customer/PaymentInfos")

				val response = httpClient.get(fullUrl) {
					bearerAuth(accessToken)
				}.body<PaymentInfoRequest.Response>()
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
				// This path starts with Pdfconverter instead of Shop, so it goes to a different
				// segment under the same baseUrl.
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

        /**
         * Posts the price detail payload with the token to Shop/PriceDetailOrder. A server error
         * exits early through the return inside let, and any other decoded response is returned as
         * success.
         */
        suspend fun requestPriceDetailOrder(body: PriceDetailOrder.Payload, accessToken: String, baseUrl: String): Result<PriceDetailOrder.Response> {
            try {
                val response = httpClient.post(UrlHelper.concat(baseUrl, "Shop/PriceDetailOrder")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<PriceDetailOrder.Response>()
                // A response carrying a server error is turned into a failed result.
                if (response is IResponse) {
                    // The return inside the inline let leaves requestPriceDetailOrder. Without it,
                    // the error would be ignored and success returned.
                    response.error?.let { responseError ->
                        return Result.error(TicketingError(responseError.messageID, responseError.message))
                    }
                }
                return Result.success(response)
            } catch (throwable: Throwable) {
                belteriaLogger.error(throwable) { "Request failed" }
                return Result.error(TicketingError.fromThrowable(throwable))
            }
        }

        /**
         * Same early-return pattern as requestPriceDetailOrder, posting to Shop/QRCode and
         * decoding QRCodeRequest.Response.
         */
        suspend fun requestQRCode(body: QRCodeRequest.Payload, accessToken: String, baseUrl: String): Result<QRCodeRequest.Response> {
            try {
                val response = httpClient.post(UrlHelper.concat(baseUrl, "Shop/QRCode")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }.body<QRCodeRequest.Response>()
                if (response is IResponse) {
                    response.error?.let { responseError ->
                        return Result.error(TicketingError(responseError.messageID, responseError.message))
                    }
                }
                return Result.success(response)
            } catch (throwable: Throwable) {
                belteriaLogger.error(throwable) { "Request failed" }
                return Result.error(TicketingError.fromThrowable(throwable))
            }
        }

        /**
         * GET with only the token. It uses the same early-return error check as requestQRCode.
         */
        suspend fun requestQuotaTickets(accessToken: String, baseUrl: String): Result<QuotaTicket.Response> {
            try {
                val response = httpClient.get(UrlHelper.concat(baseUrl, "Shop/QuotaTicket")) {
                    bearerAuth(accessToken)
                }.body<QuotaTicket.Response>()
                if (response is IResponse) {
                    response.error?.let { responseError ->
                        return Result.error(TicketingError(responseError.messageID, responseError.message))
                    }
                }
                return Result.success(response)
            } catch (throwable: Throwable) {
                belteriaLogger.error(throwable) { "Request failed" }
                return Result.error(TicketingError.fromThrowable(throwable))
            }
        }

        /**
         * The error branch returns early from inside the try expression. The success value is the
         * try's last expression, which the outer return hands back.
         */
        suspend fun requestSubscriptionInfo(
            requestBody: SubscriptionInfoRequest.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<SubscriptionInfoRequest.Response> {
            return try {
                val url = UrlHelper.concat(baseUrl, "Shop/SubscriptionInfo")

                val response = httpClient.post(url) {
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                    bearerAuth(accessToken)
                }.body<SubscriptionInfoRequest.Response>()

                if (response is IResponse) {
                    val error: ResponseError? = response.error
                    if (error != null) {
                        return Result.error(
                            TicketingError(error.messageID, error.message)
                        )
                    }
                }
                Result.success(response)
            } catch (throwable: Throwable) {
                belteriaLogger.error(throwable) { "HTTP request failed" }
                Result.error(TicketingError.fromThrowable(throwable))
            }
        }

        /**
         * The path GetVoucherStatus is appended directly to baseUrl, with no Shop segment.
         */
        suspend fun requestVoucherStatus(
            requestBody: VoucherStatusRequest.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<VoucherStatusRequest.Response> {
            return try {
                val url = UrlHelper.concat(baseUrl, "GetVoucherStatus")

                val response = httpClient.post(url) {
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
         * Posts the contract-end payload with the token to Shop/SubscriptionContractEnd. Early
         * return on a body error, success otherwise, and throwables are logged and mapped.
         */
        suspend fun requestSubscriptionContractEnd(
            requestBody: SubscriptionContractEndRequest.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<SubscriptionContractEndRequest.Response> {
            return try {
                val url = UrlHelper.concat(baseUrl, "Shop/SubscriptionContractEnd")

                val response = httpClient.post(url) {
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

        // A response carrying an error is mapped to a failed Result; any thrown exception is logged and mapped as well.
        suspend fun requestCheckDeleteDependencies(accessToken: String, baseUrl: String): Result<CheckDeleteDependencies.Response> = try {
            // Uses a prepared POST that is sent on execute(). The decoded type comes from the
            // declared val type.
            val response: CheckDeleteDependencies.Response = httpClient.preparePost(UrlHelper.concat(baseUrl,"Customer/CheckDeleteDependencies")) {
                contentType(ContentType.Application.Json)
                // The body is the literal text {}, an empty JSON object, sent under the JSON
                // content type.
                setBody("{}")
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
         * The identifier is wrapped in AddHomezone.Payload here, so callers pass only the string.
         * Sending and error handling match requestCheckDeleteDependencies.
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
         * Same as addMyHomezone, but posts a DisableHomezone.Payload to
         * Homezones/DisableMyHomezone.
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

        /**
         * Runs in three guarded stages: sending, decoding and checking. Each stage logs and maps
         * its own throwable. The first two stages return early, so later stages only see a
         * completed response and a decoded value.
         */
        suspend fun getMyHomezones(accessToken: String, baseUrl: String): Result<List<Homezone>> {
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
                // bodyNullable decodes with explicit type info for List<Homezone> and may return
                // null. The next stage deals with that case.
                response.call.bodyNullable(typeInfo<List<Homezone>>())
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "request failed" }
                return Result.error(TicketingError.fromThrowable(e))
            }
            return try {
                // This cast throws on null, which the catch maps to an error. Because of type
                // erasure, only the List part is checked at runtime. After the cast, body is
                // treated as List<Homezone>.
                body as List<Homezone>
                when (body) {
                    // A list that does not implement IResponse succeeds directly. The else branch
                    // applies only to a list type that also implements IResponse.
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
         * Same three stages as getMyHomezones, but it uses a GET with only the token and no body.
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
         * Guest call with no bearer token. It uses the three-stage send, decode and check sequence
         * of getMyHomezones.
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
                // Throws if bodyNullable returned null, and that throwable is caught below.
                // Otherwise the value is used as the response type from here on.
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

        /**
         * Guest call with no token. The reply is decoded into CreateOrderRequest.Response, the
         * same type as createOrder and createGuestOrder.
         */
        suspend fun confirmGuestOrder(
            body: ConfirmGuestOrderRequest.Payload,
            baseUrl: String
        ): Result<CreateOrderRequest.Response> {
            return try {
                val urlString = UrlHelper.concat(baseUrl, "Shop/ConfirmGuestOrder")
                val response: HttpResponse =
                    httpClient.post(urlString) {
                        contentType(ContentType.Application.Json)
                        setBody(body)
                    }

                val result = response.body<CreateOrderRequest.Response>()
                // Responses carrying a server error are turned into a failure
                val error = (result as? IResponse)?.error
                if (error == null) {
                    Result.success(result)
                } else {
                    Result.error(TicketingError(error.messageID, error.message))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "HTTP Throwable" }

                Result.error(TicketingError.fromThrowable(e))
            }
        }

        /**
         * Posts the detail request with the token and decodes an OrderResult. A body error is
         * mapped to the error result, and a throwable is logged and mapped.
         */
        suspend fun getDetailOrder(
            body: DetailOrder.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<OrderResult> {
            return try {
                val urlString = UrlHelper.concat(baseUrl, "Shop/DetailOrder")
                val response: HttpResponse =
                    httpClient.post(urlString) {
                        contentType(ContentType.Application.Json)
                        bearerAuth(accessToken)
                        setBody(body)
                    }

                val result = response.body<OrderResult>()
                // Responses carrying a server error are turned into a failure
                val error = (result as? IResponse)?.error
                if (error == null) {
                    Result.success(result)
                } else {
                    Result.error(TicketingError(error.messageID, error.message))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "HTTP Throwable" }

                Result.error(TicketingError.fromThrowable(e))
            }
        }

        /**
         * Works in two steps. First the usual POST, decode and error mapping produce a Result of
         * the response. Then that result is reduced to Unit, and a response whose success flag is
         * false is also treated as a failure.
         */
        suspend fun refreshDeviceId(
            accessToken: String,
            baseUrl: String,
            body: RefreshDeviceId.Payload
        ): Result<Unit> {
            val response: Result<RefreshDeviceId.Response> = try {
                val urlString = UrlHelper.concat(baseUrl, "Customer/RefreshDeviceId")
                val httpResponse: HttpResponse =
                    httpClient.post(urlString) {
                        contentType(ContentType.Application.Json)
                        bearerAuth(accessToken)
                        setBody(body)
                    }

                val result = httpResponse.body<RefreshDeviceId.Response>()
                // Responses carrying a server error are turned into a failure
                val error = (result as? IResponse)?.error
                if (error == null) {
                    Result.success(result)
                } else {
                    Result.error(TicketingError(error.messageID, error.message))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "HTTP Throwable" }

                Result.error(TicketingError.fromThrowable(e))
            }

            // mapCatching leaves an existing failure untouched. On success it runs the block, and
            // a throw inside the block becomes the failure. So success true gives success with
            // Unit, while success false gives a failure holding the ErrorException.
            return response.mapCatching {
                if (!it.success) {
                    // The error code InvalidResponse marks a reply that decoded cleanly and had no
                    // body error, but reported success false.
                    throw ErrorException(TicketingError.fromErrorCode(TicketingErrorCodes.InvalidResponse))
                }
            }
        }

    }
    //endregion Ticket Shop

}
