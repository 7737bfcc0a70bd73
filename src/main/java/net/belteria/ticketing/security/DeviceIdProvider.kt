/*
 * Abstraction over where the device id comes from, read as a property.
 */
package net.belteria.ticketing.security

interface DeviceIdProvider {
    val deviceId: String
}
