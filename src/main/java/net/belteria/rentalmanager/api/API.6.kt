package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.rentalmanager.json

object API {

    class CurrentCredit {

        @Serializable
        data class Request(val providerId: String) {
            // Auth token; kept out of the serialized body.
            @Transient
            internal var token: String = ""

            /**
             * copy() rebuilds from providerId alone, so the token is set on a fresh instance; the
             * receiver keeps its own.
             */
            internal fun withToken(token: String): Request =
                    copy().also { it.token = token }

            companion object {
                /**
                 * Decoded requests start with an empty token, since JSON never supplies it.
                 */
                fun fromJson(str: String): Request =
                        json.decodeFromString(str)
            }
        }

        @Serializable
        data class Response(val freeMinutes: Int) {
            fun toJson(): String = json.encodeToString(this)
            companion object {}
        }
    }
}
