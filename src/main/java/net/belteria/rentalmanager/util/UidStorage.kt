package net.belteria.rentalmanager.util

import net.belteria.common.util.Context

/**
 * Keeps one UID card per token in the app's shared preferences, so it outlives a restart.
 */
internal object UidStorage {
    private const val PREFERENCES = "net.belteria.rentalmanager.uid"

    fun getUid(token: String, context: Context): String? =
        context.getSharedPreferences(PREFERENCES, android.content.Context.MODE_PRIVATE).getString(token, null)

    fun setUid(uid: String, token: String, context: Context) {
        context.getSharedPreferences(PREFERENCES, android.content.Context.MODE_PRIVATE).edit().putString(token, uid).commit()
    }
}
