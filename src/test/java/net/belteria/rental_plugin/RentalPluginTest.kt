/*
 * Checks each channel call's reply, either as whole JSON text or as one element picked out of it,
 * against a RentalServer opened on port 0. setUp starts the server and sends init with logging on,
 * so each test begins with a plug-in that has no token. Each test then sets a token where needed
 * and runs its calls in the order a user would, feeding ids from earlier replies into later
 * requests.
 */
package net.belteria.rental_plugin

import java.io.File
import net.belteria.rental_plugin.PluginHost.Companion.at
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.rental.RentalServer

/** Each channel call through RentalPlugin.onMethodCall against the stand-in rental server. */
@RunWith(RobolectricTestRunner::class)
class RentalPluginTest {
    /**
     * This is a field initializer, so the new instance JUnit makes for each test gets its own
     * server and that server's state.
     */
    private val server = RentalServer(0)
    private lateinit var flutter: PluginHost
    private val area = """{"id":"citybike-centre","name":"Centre"}"""
    /**
     * The reply of calls that succeed with an empty value, such as register, setUid and
     * unregister.
     */
    private val unit = """{"value":{}}"""

    @Before
    fun setUp() {
        server.start()
        flutter = PluginHost(RuntimeEnvironment.getApplication())
        // init replies with null rather than a value wrapper, so a failing init shows up here
        // rather than inside a test.
        assertEquals(null, flutter.call("init", """{"baseUrl":"${server.url()}","enableLogging":true}"""))
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Reads the path under "value" and returns it as JSON text, so strings keep their quotes
     * ("\"citybike\"") and numbers and booleans do not ("2", "true").
     */
    private fun value(reply: Any?, vararg path: Any) = at(reply, "value", *path).toString()

    @Test
    fun sessionCalls() {
        // Before setToken the call is refused with 401, and with logging on the refusal is written
        // to the log file read below.
        assertEquals("""{"error":{"code":401,"message":"unauthorized"}}""",
            flutter.call("currentCredit", """{"providerId":"citybike"}"""))
        assertEquals(null, flutter.call("setToken", "token-1"))
        assertEquals("""{"value":{"freeMinutes":30}}""", flutter.call("currentCredit", """{"providerId":"citybike"}"""))
        val logs = flutter.call("getLogFilePaths") as List<*>
        assertTrue(File(logs.single().toString()).readText().contains("currentCredit: unauthorized, token is missing"))
        // The version reply is matched with a space after the colon, unlike the compact replies
        // asserted elsewhere.
        assertTrue(flutter.call("version").toString().contains(""""number": "0.1.20""""))
        // An unknown method reaches notImplemented, which PluginHost turns into this text.
        assertEquals("(not implemented)", flutter.call("bookTaxi"))
    }

    @Test
    fun providersAndUid() {
        flutter.call("setToken", "token-1")
        assertEquals("\"citybike\"", value(flutter.call("rentalProviders"), 0, "id"))
        // The list is empty until register, and empty again after unregister at the end.
        assertEquals("""{"value":[]}""", flutter.call("userRentalProviders"))
        assertEquals(unit, flutter.call("register", """{"providerId":"citybike"}"""))
        assertEquals("true", value(flutter.call("userRentalProviders"), 0, "capabilities", "operatingAreaCapabilities", 0, "updateUidCard"))
        assertEquals(unit, flutter.call("setUid", "04A1B2C3D4"))
        assertEquals("""{"value":"04A1B2C3D4"}""", flutter.call("getUid"))
        assertEquals(unit, flutter.call("unregister", """{"providerId":"citybike"}"""))
        assertEquals("""{"value":[]}""", flutter.call("userRentalProviders"))
    }

    @Test
    fun reservations() {
        flutter.call("setToken", "token-1")
        val created = flutter.call("createReservation", """{"placeId":"P1","start":"2030-01-01T10:00:00+01:00",""" +
            """"end":"2030-01-01T10:15:00+01:00","vehicleId":"B-17","vehicleCount":2,"rentalProviderId":"citybike",""" +
            """"operatingAreaId":"citybike-centre","operatingAreaName":"Centre"}""")
        val id = value(created, "reservation", "id")
        // expiresOn comes back equal to the end time that was sent.
        assertEquals("\"2030-01-01T10:15:00+01:00\"", value(created, "reservation", "expiresOn"))
        assertEquals(id, value(flutter.call("activeReservations", """{"providerIds":["citybike"],"maxNumber":5,"index":0}"""), "reservations", 0, "id"))
        // vehicleCount 2 is the count sent in createReservation.
        assertEquals("2", value(flutter.call("detailedReservation", """{"reservationId":$id,"providerId":"citybike"}"""), "reservation", "vehicleCount"))
        assertEquals("""{"value":{"canceledReservation":{"bookingId":$id}}}""",
            flutter.call("cancelReservation", """{"providerId":"citybike","reservationId":$id}"""))
        // Asked with providerIds null this time, the list is empty after the cancel.
        assertEquals("""{"value":{"reservations":[]}}""", flutter.call("activeReservations", """{"providerIds":null,"maxNumber":5,"index":0}"""))
    }

    @Test
    fun rentalFromOrderToInvoice() {
        flutter.call("setToken", "token-1")
        // order holds the id as JSON text. The fileName asserted below embeds it inside a JSON
        // string, so the id has to be a bare number; for example, 7 gives "order-7-1.jpg".
        val order = value(flutter.call("createRentalOrder", """{"providerId":"citybike","operatingArea":$area,"isCanceled":false,""" +
            """"orderId":null,"paymentId":"pay-1","payStatus":"paid","payPalRequestId":null}"""), "orderId")
        val rented = flutter.call("rent", """{"orderId":$order,"vehicleId":"B-17","vehicleType":1,"providerId":"citybike",""" +
            """"operatingArea":$area,"reservationId":null,"location":{"id":null,"name":"Station","coord":{"latitude":52.5,"longitude":13.4}},"pricingId":null}""")
        assertEquals("\"active\"", value(rented, "booking", "rentalState"))
        // The vehicle echoes the id, type and operating area sent to rent, with code equal to the
        // id.
        assertEquals("""{"id":"B-17","code":"B-17","type":1,"operatingArea":$area}""", value(rented, "booking", "vehicle"))
        assertEquals("52.5", value(rented, "booking", "origin", "coord", "latitude"))
        assertEquals(order, value(flutter.call("detailedRentalOrder", """{"orderId":$order,"providerId":"citybike"}"""), "booking", "id"))
        assertEquals(order, value(flutter.call("open", """{"vehicleId":"B-17","orderId":$order,"providerId":"citybike","operatingArea":null}"""), "booking", "id"))
        // Pausing without a coord is accepted, and state then reports paused.
        assertEquals("\"paused\"", value(flutter.call("pauseRental", """{"orderId":$order,"providerId":"citybike","coord":null}"""), "booking", "rentalState"))
        assertEquals("""{"value":{"status":"paused","type":1}}""",
            flutter.call("state", """{"vehicleId":"B-17","providerId":"citybike","orderId":$order,"operatingArea":$area}"""))
        assertEquals("\"active\"", value(flutter.call("unpauseRental", """{"orderId":$order,"providerId":"citybike"}"""), "booking", "rentalState"))
        assertEquals(order, value(flutter.call("activeRentals", """{"providerIds":null,"maxNumber":5,"index":0}"""), "bookings", 0, "id"))
        assertEquals("""{"value":{"success":true,"fileName":"order-$order-1.jpg"}}""",
            flutter.call("uploadPhoto", """{"providerId":"citybike","orderId":$order,"photo":"/9j/4AAQSkZJRgABAQ=="}"""))
        val ended = flutter.call("endRent", """{"providerId":"citybike","orderId":$order,"operatingArea":$area,"location":null,"externalRentalId":null}""")
        assertEquals("\"ended\"", value(ended, "booking", "rentalState"))
        assertEquals("0.0", value(ended, "booking", "costs", "grossPrice"))
        // Credit drops from the 30 free minutes seen before any rental to 29 after this one ends.
        assertEquals("""{"value":{"freeMinutes":29}}""", flutter.call("currentCredit", """{"providerId":"citybike"}"""))
        assertEquals(order, value(flutter.call("historicRentals", """{"providerIds":["citybike"],"maxNumber":5,"index":0}"""), "bookings", 0, "id"))
        // The invoice is a Base64 string; trimming the quotes from its JSON text gives the raw
        // Base64, whose decoded bytes must start with the PDF header.
        val invoice = at(flutter.call("requestInvoice", """{"orderId":$order}"""), "value", "invoice").toString().trim('"')
        assertTrue(String(java.util.Base64.getDecoder().decode(invoice)).startsWith("%PDF"))
    }
}
