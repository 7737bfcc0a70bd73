/*
 * Bundles the rental invoice endpoint path with its serializable request body of order ids and
 * response.
 */
package net.belteria.rentalmanager.http

import kotlinx.serialization.Serializable

object Invoice {

  const val endpoint = "/Pdfconverter/RentalInvoice"

  @Serializable
  data class Payload(
    val ticketOrderId: List<Long>
  )

  @Serializable
  data class Response(
    val invoice: String
  )
}
