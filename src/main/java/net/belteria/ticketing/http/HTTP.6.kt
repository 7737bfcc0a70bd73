package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import net.belteria.ticketing.data.personalization.TicketProperty
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.error
import net.belteria.ticketing.error.fromThrowable
import net.belteria.ticketing.http.model.personalization.GetTicketEntitlementsRequest

object HTTP {

    object PersonalizationModule {

        suspend fun requestTicketEntitlements(fullUrl: String, accessToken: String): Result<GetTicketEntitlementsRequest.Response> {
            val result: Result<GetTicketEntitlementsRequest.Response> = try {
                val response = httpClient.get(fullUrl) {
                    bearerAuth(accessToken)
                }.body<GetTicketEntitlementsRequest.Response>()
                // The body can carry a server error even when decoding succeeds. Only types
                // implementing IResponse are checked, so any other response always counts as
                // success.
                val error = (response as? IResponse)?.error
                if (error == null) Result.success(response)
                else Result.error(TicketingError(error.messageID, error.message))
            } catch (e: Throwable) {
                // Any failure, whether network, HTTP client or decoding, becomes a failed Result
                // instead of being thrown to the caller.
                belteriaLogger.error(e) { "Request failed" }
                Result.error(TicketingError.fromThrowable(e))
            }
            // Collects the plain document and all non-empty entitlement documents into one list
            return result.map { response ->
                response.copy(entitlements = response.entitlements.map { entitlement ->
                    val documents = mutableListOf<String>()
                    // Order is the plain document first, then entitlement documents in their
                    // listed order. Null or empty strings are skipped, e.g. document "A" with
                    // entitlement documents "", "B" gives ["A", "B"].
                    if (!entitlement.document.isNullOrEmpty()) {
                        documents.add(entitlement.document)
                    }
                    if (!entitlement.entitlementDocument.isNullOrEmpty()) {
                        for (entitlementDocument in entitlement.entitlementDocument) {
                            if (entitlementDocument.document.isNotEmpty()) {
                                documents.add(entitlementDocument.document)
                            }
                        }
                    }
                    // The source fields are nulled so callers read only documents, never the same
                    // document twice.
                    entitlement.copy(
                        documents = documents,
                        document = null,
                        entitlementDocument = null,
                    )
                })
            }
        }

        /**
         * Unlike requestTicketEntitlements, entitlement documents are returned as decoded, without
         * merging into documents.
         */
        suspend fun requestTicketPermissions(baseUrl: String, accessToken: String): Result<GetTicketEntitlementsRequest.Response> {
            return try {
                // The "\$" escapes keep Kotlin from treating the OData $expand and $select options
                // as string templates.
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
    }
}
