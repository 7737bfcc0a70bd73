/*
 * Names the UID update call's endpoint and its payload of provider id and UID.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object UpdateUid {
    const val endpoint = "/Rental/UpdateUid"

    @Serializable
    data class Payload(
        val providerId: String,
        val uid: String,
    )
}
