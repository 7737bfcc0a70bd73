package net.belteria.common.util

/**
 * The identity of the app the library runs in, as the platform reports it.
 */
class DeviceInfo(context: Context) {
    /** The application's package name. */
    val appIdentifier: String = context.packageName

    /** The application's version name, empty when it has none. */
    val appVersion: String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
