/*
 * The request body for registering with a provider, named by its id.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object Register {
    const val endpoint = "/Rental/Register"

    @Serializable
    data class Payload(
        val providerId: String,
    )
}
