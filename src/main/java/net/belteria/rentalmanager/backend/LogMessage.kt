/*
 * Wraps a fixed string as a message lambda returning it unchanged.
 */
package net.belteria.rentalmanager.backend

internal class LogMessage(private val message: String) : () -> Any? {
    override fun invoke(): Any = message
}
