/*
 * Sealed, serializable contract that every product option type in this package implements.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
sealed interface ProductOption {
    val optionKey: String
    /**
     * The only property callers can reassign through this interface.
     */
    var isEnabled: Boolean
    val isOptional: Boolean
    val isFixed: Boolean
    val isVisible: Boolean
    val optionSubType: String
}
