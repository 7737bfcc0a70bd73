package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

/**
 * The error object of a server answer.
 */
@Serializable
data class Error(
    val messageID: Int,
    val message: String,
)
