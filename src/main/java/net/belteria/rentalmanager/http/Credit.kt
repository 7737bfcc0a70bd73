package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object Credit {

    const val endpoint = "/Rental/Credit"

    @Serializable
    data class Payload(
            val rentalProviderId: String
    )

    /**
     * Both fields are nullable; error overrides the BaseResponse member.
     */
    @Serializable
    data class Response(
            val freeTimeInMinutes: Int?,
            override val error: Error?
    ) : BaseResponse

}
