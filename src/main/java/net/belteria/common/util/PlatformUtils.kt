package net.belteria.common.util

/** The operating systems the shared code is built for. */
enum class Platform { Android }

/** Tells which platform this build runs on. */
object PlatformUtils {
    val platform = Platform.Android
}

fun getPlatform(utils: PlatformUtils): Platform = utils.platform
