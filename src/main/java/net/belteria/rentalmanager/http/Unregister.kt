/*
 * Names the rental unregister call's endpoint and its payload, which carries only a provider id.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object Unregister {
    const val endpoint = "/Rental/Unregister"

    @Serializable
    data class Payload(
        val providerId: String,
    )
}
