package net.belteria.rentalmanager.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import net.belteria.common.http.Base64
import net.belteria.rentalmanager.json

object API {

    class UpdateUid {

        @Serializable
        data class Request(val providerId: String, val uid: String) {

            /**
             * Kept out of JSON in both directions, so a decoded request always has an empty token
             * until withToken is called.
             */
            @Transient
            internal var token: String = ""

            internal fun withToken(token: String): Request {
                // copy() only carries constructor properties, so the copy starts with an empty
                // token before it is set; the receiver keeps its own token.
                val copy = this.copy()
                copy.token = token
                return copy
            }

            companion object {
                fun fromJson(str: String) =
                    json.decodeFromString(Request.serializer(), str)
            }
        }
    }

    class UploadPhoto {

        @Serializable
        data class Request(val providerId: String, val orderId: Long, val photo: ByteArray) {

            @Transient
            internal var token: String = ""

            internal fun withToken(token: String): Request {
                val copy = this.copy()
                copy.token = token
                return copy
            }

            // Compares the photo by content rather than by array reference
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false
                other as Request
                if (providerId != other.providerId) return false
                if (orderId != other.orderId) return false
                if (!photo.contentEquals(other.photo)) return false
                return true
            }

            /**
             * Uses the same fields as equals; the token is in neither.
             */
            override fun hashCode(): Int {
                var result = providerId.hashCode()
                result = 31 * result + orderId.hashCode()
                result = 31 * result + photo.contentHashCode()
                return result
            }

            companion object {
                fun fromJson(str: String): Request {
                    // Read field by field so the photo can arrive as a Base64 string; a missing
                    // key throws at the !! below.
                    val json2 = json.decodeFromString(JsonObject.serializer(), str)
                    val providerId = json2["providerId"]!!.jsonPrimitive.content
                    // Throws if the value does not parse as a Long.
                    val orderId = json2["orderId"]!!.jsonPrimitive.long
                    val photo = json2["photo"]!!.jsonPrimitive.content
                    return Request(providerId, orderId, Base64.decodeFromBase64(photo))
                }
            }
        }

        @Serializable
        data class Response(val success: Boolean, val fileName: String?) {
            fun toJson() =
                json.encodeToString(Response.serializer(), this)
        }
    }
}
