/*
 * Pairs the serializable request payload for refreshing a device id with its response type, which
 * implements IResponse.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.UpperCaseAPI
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

object RefreshDeviceId {
    @Serializable @UpperCaseAPI data class Payload(val deviceId: String, val clientName: String, val organizationName: String)
    /**
     * A response without a success field decodes as false.
     */
    @Serializable @UpperCaseAPI data class Response(val success: Boolean = false, override val error: ResponseError?): IResponse
}
