package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object Credit {

    const val endpoint = "/Rental/Credit"

    @Serializable
    data class Payload(
            val rentalProviderId: String
    )

    /**
     * Both fields are nullable and may be left out; error overrides the BaseResponse member.
     */
    @Serializable
    data class Response(
            val freeTimeInMinutes: Int? = null,
            override val error: Error? = null
    ) : BaseResponse

}
