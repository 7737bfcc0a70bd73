package net.belteria.common.http

/**
 * Standard Base64 (RFC 4648, with padding), as binary data travels in JSON.
 */
object Base64 {
    fun encodeToBase64(bytes: ByteArray): String = java.util.Base64.getEncoder().encodeToString(bytes)

    fun decodeFromBase64(text: String): ByteArray = java.util.Base64.getDecoder().decode(text)
}
