/*
 * Exposes the device id and combines the mechanisms' statuses. The first locked status in list
 * order is returned; otherwise the result is unlocked, which noChecks always gets with its empty
 * list.
 */
package net.belteria.ticketing.security

class Security(private val deviceIdProvider: DeviceIdProvider, private val mechanisms: List<SecurityMechanism>) {

    companion object {
        fun noChecks() = Security(DeviceIdProviderNone, emptyList())
    }

    fun deviceId(): String = deviceIdProvider.deviceId

    fun getStatus(): SecurityStatus {
        for (mechanism in mechanisms) {
            val status = mechanism.getStatus()
            if (status.isLocked) {
                return status
            }
        }
        return SecurityStatus.unlocked
    }
}
