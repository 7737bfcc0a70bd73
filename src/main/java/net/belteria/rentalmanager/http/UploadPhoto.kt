/*
 * Holds the request path and the kotlinx-serializable request and response shapes for uploading
 * one photo to a rental order.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object UploadPhoto {
    const val endpoint = "/Rental/UploadPhoto"

    @Serializable
    data class Payload (
        val rentalProviderId: String,
        val rentalOrderId: Long,
        val photo: String
    )

    @Serializable
    data class Response(val success: Boolean, val fileName: String?) {
    }
}
