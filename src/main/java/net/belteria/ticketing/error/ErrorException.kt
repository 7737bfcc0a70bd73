/*
 * Wraps a TicketingError in an Exception whose message joins tag, code and message.
 */
package net.belteria.ticketing.error

class ErrorException(
    val error: TicketingError
) : Exception("${error.tag}: ${error.code}. ${error.message}")
