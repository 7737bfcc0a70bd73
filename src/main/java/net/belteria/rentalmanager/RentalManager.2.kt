package net.belteria.rentalmanager

import kotlinx.serialization.serializer

// "convert" sealed error / success result to simple error / success result
internal inline fun <reified T : Any> kotlin.Result<T>.convert(): RentalManager.Result<T> =
    when {
        // On failure the exception must be an ErrorException, or the cast throws
        // ClassCastException. On success the value is non-null because T is bound to Any.
        isSuccess -> RentalManager.Result(success = getOrNull()!!, serializer = serializer<T>())
        else -> RentalManager.Result<T>(error = (exceptionOrNull() as ErrorException).error)
    }
