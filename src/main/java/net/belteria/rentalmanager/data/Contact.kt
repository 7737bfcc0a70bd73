/*
 * A provider's contact details; any of the fields may be null.
 */
package net.belteria.rentalmanager.data

import kotlinx.serialization.Serializable

@Serializable
data class Contact(
    val email: String?,
    val phone: String?,
    val termsOfCondition: String?,
)
