package net.belteria.rentalmanager.http

/**
 * A server answer that may carry an error in place of its content.
 */
interface BaseResponse {
    val error: Error?
}
