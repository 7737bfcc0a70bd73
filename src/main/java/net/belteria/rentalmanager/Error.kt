package net.belteria.rentalmanager

import kotlinx.serialization.Serializable

/**
 * A failure as the caller receives it: a code (an HTTP status, a server's message id, or one of
 * the codes below) and a message.
 */
@Serializable
data class Error(val code: Int, val message: String) {
    companion object {
        /** The call needs a token, and none was set. */
        val unauthorized = Error(401, "unauthorized")

        /** No UID card is stored for the current token. */
        val uidCardNotSet = Error(1001, "uid card not set")

        /** The server could not be reached. */
        const val noConnection = 1002

        /** The server's answer could not be read. */
        const val invalidResponse = 1003
    }
}

/**
 * Carries an [Error] through a failed kotlin.Result.
 */
class ErrorException(val error: Error) : Exception(error.message)

internal fun <T> Result.Companion.error(error: Error): Result<T> = Result.failure(ErrorException(error))
