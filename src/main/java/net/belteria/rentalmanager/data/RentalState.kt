package net.belteria.rentalmanager.data

import kotlinx.serialization.Serializable

/**
 * The state of a booking; the server sends it as [value].
 */
@Serializable
enum class RentalState(val value: Int) {
    unknown(0),
    active(1),
    paused(2),
    ended(3);

    companion object {
        /** Values the library does not know map to unknown. */
        fun fromValue(value: Int) = entries.firstOrNull { it.value == value } ?: unknown
    }
}
