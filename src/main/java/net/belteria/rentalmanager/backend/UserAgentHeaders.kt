package net.belteria.rentalmanager.backend

import io.ktor.client.plugins.DefaultRequest
import io.ktor.http.HeadersBuilder
import io.ktor.http.userAgent
import kotlin.Unit
import net.belteria.common.util.Context
import net.belteria.common.util.DeviceInfo
import net.belteria.rentalmanager.Version

internal class UserAgentHeaders(
    private val context: Context,
    private val defaultRequest: DefaultRequest.DefaultRequestBuilder
) : (HeadersBuilder) -> Unit {
    /**
     * The headers passed in are ignored. The agent is set on the captured DefaultRequest builder
     * instead, for example "net.belteria.rental/0.1.20 <appIdentifier>/<appVersion>".
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") clientHeaders: HeadersBuilder) {
        // DeviceInfo is built again on every call.
        val deviceInfo = DeviceInfo(context)
        defaultRequest.userAgent("net.belteria.rental/${Version.number} ${deviceInfo.appIdentifier}/${deviceInfo.appVersion}")
    }
}
