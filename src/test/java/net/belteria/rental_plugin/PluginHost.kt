package net.belteria.rental_plugin

import android.content.Context
import android.os.Looper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.robolectric.Shadows.shadowOf
import stubs.flutter.FlutterHost

/**
 * The Flutter side for tests and the example: RentalPlugin attached to the stand-in host, each
 * call sent with its "data" and its reply awaited while the main looper runs.
 */
class PluginHost(context: Context) {
    private val host = FlutterHost(context)

    init {
        host.attach(RentalPlugin())
    }

    fun call(method: String, data: String? = null): Any? {
        val reply = host.invoke("rental_plugin", method, data?.let { mapOf("data" to it) })
        val deadline = System.currentTimeMillis() + 20_000
        while (!reply.isDone) {
            check(System.currentTimeMillis() < deadline) { "no reply to $method" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return when {
            !reply.isImplemented -> "(not implemented)"
            reply.errorCode != null -> "(error ${reply.errorCode})"
            else -> reply.value
        }
    }

    companion object {
        /** The element of a JSON reply at the path: names of object keys, or list indexes. */
        fun at(reply: Any?, vararg path: Any): JsonElement =
            path.fold(Json.parseToJsonElement(reply.toString())) { e, key ->
                if (key is Int) e.jsonArray[key] else e.jsonObject[key.toString()]!!
            }
    }
}
