/*
 * Runs every channel call of the plug-in once, in an order where each call has what it needs: init
 * first with the server URL, setToken ahead of the provider calls, registration before the UID and
 * credit calls, and ids read from one reply spliced into later requests. main hands its argument
 * to the test through a system property and runs the single test with JUnit so Robolectric sets up
 * Android. It then turns the outcome into an exit code.
 */
package net.belteria.rental_plugin

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.rental.RentalServer

/**
 * Does the Flutter app's part: attaches RentalPlugin to the stand-in engine, sends "init" with the
 * rental server's URL (the argument; without one a stand-in server is started here), then every
 * channel call, and prints each reply. Robolectric is the Android host that gives the context.
 */
object RentalPluginExample {
    @JvmStatic
    fun main(args: Array<String>) {
        // JUnitCore passes no arguments to the tests it runs, so the URL travels as the
        // rental.baseUrl property that example() reads.
        args.firstOrNull()?.let { System.setProperty("rental.baseUrl", it) }
        val result = JUnitCore.runClasses(Run::class.java)
        result.failures.forEach { println(it.trace) }
        // The exit status is 0 only when the test passed, after each failure's stack trace has
        // been printed.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    class Run {
        private lateinit var flutter: PluginHost

        /**
         * Prints each request with its reply and returns the reply as text, which is what
         * PluginHost.at parses; replies such as "(not implemented)" come back as that text.
         */
        private fun call(method: String, data: String? = null): String {
            val reply = flutter.call(method, data).toString()
            println("$method ${data ?: ""}\n  -> $reply")
            return reply
        }

        @Test
        fun example() {
            val given = System.getProperty("rental.baseUrl")
            // Without the property, a RentalServer is made on port 0 and its url() is used; only a
            // server made here is stopped at the end, since one given by URL is not started here.
            val server = if (given == null) RentalServer(0).apply { start() } else null
            val baseUrl = given ?: server!!.url()
            flutter = PluginHost(RuntimeEnvironment.getApplication())
            call("version")
            call("init", """{"baseUrl":"$baseUrl","enableLogging":true}""")
            call("activeRentals", """{"providerIds":null,"maxNumber":10,"index":0}""")
            call("setToken", "example-token")
            call("rentalProviders")
            call("register", """{"providerId":"citybike"}""")
            call("userRentalProviders")
            call("setUid", "04A1B2C3D4")
            call("getUid")
            call("currentCredit", """{"providerId":"citybike"}""")
            val reservation = call("createReservation", """{"placeId":"P1","start":"2030-01-01T10:00:00+01:00",""" +
                """"end":"2030-01-01T10:15:00+01:00","vehicleId":"B-17","vehicleCount":1,"rentalProviderId":"citybike",""" +
                """"operatingAreaId":"citybike-centre","operatingAreaName":"Centre"}""")
            // The id is kept as a JSON element, so interpolating it writes JSON text: a string id
            // keeps its quotes and a number stays bare, as the later requests need.
            val reservationId = PluginHost.at(reservation, "value", "reservation", "id")
            call("activeReservations", """{"providerIds":["citybike"],"maxNumber":10,"index":0}""")
            call("detailedReservation", """{"reservationId":$reservationId,"providerId":"citybike"}""")
            call("cancelReservation", """{"providerId":"citybike","reservationId":$reservationId}""")
            val area = """{"id":"citybike-centre","name":"Centre"}"""
            val order = call("createRentalOrder", """{"providerId":"citybike","operatingArea":$area,"isCanceled":false,""" +
                """"orderId":null,"paymentId":"pay-1","payStatus":"paid","payPalRequestId":null}""")
            val orderId = PluginHost.at(order, "value", "orderId")
            call("rent", """{"orderId":$orderId,"vehicleId":"B-17","vehicleType":1,"providerId":"citybike","operatingArea":$area,""" +
                """"reservationId":null,"location":{"id":null,"name":"Station","coord":{"latitude":52.52,"longitude":13.40}},"pricingId":null}""")
            call("detailedRentalOrder", """{"orderId":$orderId,"providerId":"citybike"}""")
            call("open", """{"vehicleId":"B-17","orderId":$orderId,"providerId":"citybike","operatingArea":$area}""")
            call("state", """{"vehicleId":"B-17","providerId":"citybike","orderId":$orderId,"operatingArea":$area}""")
            call("pauseRental", """{"orderId":$orderId,"providerId":"citybike","coord":{"latitude":52.51,"longitude":13.39}}""")
            call("unpauseRental", """{"orderId":$orderId,"providerId":"citybike"}""")
            call("activeRentals", """{"providerIds":null,"maxNumber":10,"index":0,"forceReload":true}""")
            call("uploadPhoto", """{"providerId":"citybike","orderId":$orderId,"photo":"/9j/4AAQSkZJRgABAQ=="}""")
            call("endRent", """{"providerId":"citybike","orderId":$orderId,"operatingArea":$area,""" +
                """"location":{"id":null,"name":"Harbour","coord":{"latitude":52.50,"longitude":13.41}},"externalRentalId":null}""")
            call("historicRentals", """{"providerIds":null,"maxNumber":10,"index":0}""")
            call("requestInvoice", """{"orderId":$orderId}""")
            call("unregister", """{"providerId":"citybike"}""")
            call("getLogFilePaths")
            server?.stop()
        }
    }
}
