/*
 * Device id provider that uses no storage and returns the same constant id on every read.
 */
package net.belteria.ticketing.security

internal data object DeviceIdProviderNone : DeviceIdProvider {
    override val deviceId: String
        get() = ""
}
