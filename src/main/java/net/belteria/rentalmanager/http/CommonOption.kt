package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

/**
 * A free key/value pair sent along with a request.
 */
@Serializable
data class CommonOption(
    val key: String,
    val value: String,
)
