/*
 * Bridges TicketingError and Kotlin's Result: a failure carries the error inside an
 * ErrorException, the extensions wrap and unwrap it, and fromThrowable maps timeout, network,
 * serialization and HTTP exceptions onto common or ticketing codes.
 */
package net.belteria.ticketing.error

import io.ktor.client.network.sockets.SocketTimeoutException
import java.io.IOException
import net.belteria.common.error.CommonErrorCodes

fun <T> Result<T>.errorOrNull(): TicketingError? =
    if (isFailure) (exceptionOrNull() as ErrorException).error
    else null

/**
 * Unlike errorOrNull it makes no isFailure check, so it reads the error only from a failed result.
 */
fun <T> Result<T>.error(): TicketingError =
    (exceptionOrNull() as ErrorException).error

fun <T> Result.Companion.error(error: TicketingError) =
    Result.failure<T>(ErrorException(error))

/**
 * when takes the first matching branch, so the timeout checks must stay above the broader
 * IOException branch.
 */
fun TicketingError.Companion.fromThrowable(e: Throwable) = when (e) {
    is SocketTimeoutException -> common(CommonErrorCodes.RequestTimeOut.code)
    is io.ktor.client.network.sockets.ConnectTimeoutException -> common(CommonErrorCodes.RequestTimeOut.code)
    is io.ktor.client.plugins.HttpRequestTimeoutException -> common(CommonErrorCodes.RequestTimeOut.code)
    is IOException -> common(CommonErrorCodes.NoInternetConnection.code)
    is io.ktor.serialization.JsonConvertException -> fromErrorCode(TicketingErrorCodes.InvalidResponse)
    is kotlinx.serialization.SerializationException -> fromErrorCode(TicketingErrorCodes.InvalidResponse)
    is io.ktor.client.plugins.ResponseException -> when (e.response.status.value) {
        in 400..599 -> common(e.response.status.value)
        else -> fromErrorCode(TicketingErrorCodes.InternalError)
    }


    else -> fromErrorCode(TicketingErrorCodes.InternalError)
}
