/*
 * Serializable error value holding a numeric code, message, namespace tag and an optional nested
 * error; the companion builds it from a TicketingErrorCodes entry or under the common tag, and
 * toJson encodes it with the default Json instance.
 */
package net.belteria.ticketing.error

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
class TicketingError(
    val code: Int,
    val message: String,
    @Required val tag: String = TicketingError.tag,
    val inner: TicketingError? = null
) {
    companion object {
        const val tag = "net.belteria.ticketing"

        fun fromErrorCode(error: TicketingErrorCodes) = TicketingError(
            code = error.code,
            message = error.msg
        )

        fun common(
            code: Int,
            message: String = ""
        ) = TicketingError(
            code = code,
            message = message,
            tag = "net.belteria.common"
        )
    }

    fun toJson(): String {
        return Json.encodeToString(this)
    }

    /**
     * Makes a failure pair with a null value for any requested type T.
     */
    internal fun <T> toPair(): Pair<T?, TicketingError> = null to this
}
